/* Stand-in for the absent commons library (com.im.commons.db): only the members the IJC core module calls. */
package com.im.commons.db;

/**
 * A database platform could not be set up; the cause tells why (e.g. an SQLException).
 */
public class InitializationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InitializationException(Throwable cause) {
        super(cause);
    }
}
