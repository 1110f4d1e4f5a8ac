/*
 * Checked exception with the four standard constructors, each passing its message and/or cause
 * straight to Exception.
 */
package com.im.ijc.core.wizards.rgrouptable;

public class UnknownItemMappingException extends Exception {
    public UnknownItemMappingException(final Throwable cause) {
        super(cause);
    }

    public UnknownItemMappingException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public UnknownItemMappingException(final String message) {
        super(message);
    }

    public UnknownItemMappingException() {
    }
}
