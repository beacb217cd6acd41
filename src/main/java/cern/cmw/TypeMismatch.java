package cern.cmw;

/**
* The class <code>TypeMismatch</code> signals that a value is not of the type asked for.
*/
public class TypeMismatch extends CmwException {

	private static final long serialVersionUID = 1L;

	public TypeMismatch() {
		super();
	}

}
