package cern.cmw;

/**
* The class <code>BadToken</code> signals that the RBAC token is not valid or cannot be accepted.
*/
public class BadToken extends NoPermission {

	private static final long serialVersionUID = 1L;

	public BadToken(String message) {
		super(message);
	}

	public BadToken(String message, int code) {
		super(message, code);
	}

}
