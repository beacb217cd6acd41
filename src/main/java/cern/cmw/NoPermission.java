package cern.cmw;

/**
* The class <code>NoPermission</code> signals that an operation is not permitted. Its subclasses tell the
* RBAC reason, with the error code the server sent (0 when none came).
*/
public class NoPermission extends CmwException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public NoPermission(String message) {
		this(message, 0);
	}

	NoPermission(String message, int code) {
		super(message);
		this.code = code;
	}

}
