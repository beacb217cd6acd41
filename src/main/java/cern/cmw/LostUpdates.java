package cern.cmw;

/**
* The class <code>LostUpdates</code> signals that updates of a subscription were lost; the lost count
* tells how many.
*/
public class LostUpdates extends CmwException {

	private static final long serialVersionUID = 1L;

	private final int lostCount;

	public LostUpdates(String message, int lostCount) {
		super(message);
		this.lostCount = lostCount;
	}

}
