package cern.cmw;

/**
* The class <code>TimeOut</code> signals that a request got no answer in time.
*/
public class TimeOut extends CmwException {

	private static final long serialVersionUID = 1L;

	public TimeOut() {
		super();
	}

}
