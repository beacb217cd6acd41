package cern.cmw;

/**
* The class <code>AccessDenied</code> signals that the access was denied.
*/
public class AccessDenied extends NoPermission {

	private static final long serialVersionUID = 1L;

	public AccessDenied(String message) {
		super(message);
	}

	public AccessDenied(String message, int code) {
		super(message, code);
	}

}
