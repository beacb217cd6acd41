package cern.cmw;

/**
 * Checked base exception for CMW. The constructors are package-private, so only classes in
 * cern.cmw can create or extend it.
 */
public class CmwException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construct a blank <code>CmwException.</code>
     */
    CmwException() {
        super();
    }

    /**
     * Construct a <code>CmwException</code> with a message.
     * 
     * @param message error message
     */
    CmwException(String message) {
        super(message);
    }

    /**
     * Construct a <code>CmwException</code> with a message an a cause.
     * 
     * @param message error message
     * @param cause cause of the exception
     */
    CmwException(String message, Throwable cause) {
        super(message, cause);
    }
}
