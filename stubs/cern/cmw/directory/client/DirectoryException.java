package cern.cmw.directory.client;

/**
 * Stands in for the directory server client.
 * The directory refuses a request, for instance a name it cannot store.
 */
public class DirectoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public DirectoryException(String message) {
		super(message);
	}

}
