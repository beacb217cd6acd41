package cern.cmw.directory.client;

/**
 * Stands in for the directory server client.
 * The directory store cannot be read or written.
 */
public class OperationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperationFailedException(String message, Throwable cause) {
		super(message, cause);
	}

}
