package cern.cmw;

/**
* The class <code>TokenExpired</code> signals that the RBAC token has expired.
*/
public class TokenExpired extends NoPermission {

	private static final long serialVersionUID = 1L;

	public TokenExpired(String message) {
		super(message);
	}

	public TokenExpired(String message, int code) {
		super(message, code);
	}

}
