package cern.cmw;

/**
* The class <code>IOError</code> signals a failure of the device access, with a category, a code, a message
* and optional details (<code>null</code> when there are none).
*/
public class IOError extends CmwException {

	private static final long serialVersionUID = 1L;

	private final String category;
	private final int code;
	private final Data details;

	public IOError(String category, int code, String message, Data details) {
		super(message);
		this.category = category;
		this.code = code;
		this.details = details;
	}

	public String getCategory() {
		return category;
	}

	public int getCode() {
		return code;
	}

	public Data getDetails() {
		return details;
	}

}
