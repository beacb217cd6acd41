package cern.cmw.adm;

/**
 * Server status returned by ServerAdmin::getStatus operation.
 * 
 */
public enum Status
{
	// Declared in the order of the IDL Status enum, so the ordinal is the CORBA value.
	GREEN, YELLOW, RED, BLUE;

	/**
	 * Gets the status of the given CORBA value
	 * 
	 * @param value
	 *            the value of the CORBA status
	 * @return the status
	 */
	public static Status fromInt(int value)
	{
		return values()[value];
	}
}
