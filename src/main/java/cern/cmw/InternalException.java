package cern.cmw;

/**
* The class <code>InternalException</code> signals an internal failure of the middleware or of a server.
*/
public class InternalException extends CmwException {

	private static final long serialVersionUID = 1L;

	public InternalException(String message) {
		super(message);
	}

	public InternalException(String message, Throwable cause) {
		super(message, cause);
	}

}
