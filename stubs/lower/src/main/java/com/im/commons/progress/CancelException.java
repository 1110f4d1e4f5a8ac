/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

/**
 * Thrown by an operation that stops because it was cancelled.
 */
public class CancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CancelException() {
        super();
    }

    public CancelException(String message) {
        super(message);
    }

    public CancelException(Throwable cause) {
        super(cause);
    }
}
