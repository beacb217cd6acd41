package cern.cmw;

/**
* The class <code>BadParameter</code> signals a bad or unknown parameter: device, property, value or argument.
*/
public class BadParameter extends CmwException {

	private static final long serialVersionUID = 1L;

	public BadParameter() {
		super();
	}

	public BadParameter(String message) {
		super(message);
	}

}
