/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

/**
 * Thrown when a lock cannot be obtained because another operation holds it.
 */
public class AlreadyLockedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String reason;
    private final Throwable lockedBy;

    /**
     * @param reason the reason of the operation that wanted the lock
     * @param lockedBy stack trace of the code holding the lock, or null
     */
    public AlreadyLockedException(String reason, Throwable lockedBy) {
        super("Already locked: " + reason);
        this.reason = reason;
        this.lockedBy = lockedBy;
    }

    public AlreadyLockedException(String reason) {
        this(reason, null);
    }

    public String getReason() {
        return reason;
    }

    public Throwable getLockedBy() {
        return lockedBy;
    }
}
