package cern.cmw;

/**
* The class <code>NoConnection</code> signals that no connection is available.
*/		
public class NoConnection extends CmwException {
	
	/**
	 * A fixed value keeps serialized instances readable across rebuilds.
	 */
	private static final long serialVersionUID = 1L;
	
	public NoConnection() {
		super();
	}

	public NoConnection(String message) {
		super(message);
	}

}
