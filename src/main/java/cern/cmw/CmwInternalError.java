package cern.cmw;

/**
* The class <code>CmwInternalError</code> signals a severe internal error. It is unchecked, so it can
* be thrown from static initialisers.
*/
public class CmwInternalError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CmwInternalError(String message) {
		super(message);
	}

}
