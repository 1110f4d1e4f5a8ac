/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

public class ObjectOwnedByOtherUserException extends RuntimeException {

    public ObjectOwnedByOtherUserException() {
        super("The object is owned by another user.");
    }

    public ObjectOwnedByOtherUserException(String message) {
        super(message);
    }
}
