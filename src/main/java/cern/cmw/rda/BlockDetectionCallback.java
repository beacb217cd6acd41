package cern.cmw.rda;

/**
 * Told by the <code>BlockDetector</code> about each activity still open past the threshold.
 */
public interface BlockDetectionCallback {

	/**
	 * @param details the description the activity was started with
	 */
	void gotBlocked(String details);

}
