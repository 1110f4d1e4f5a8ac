/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

import java.beans.PropertyChangeListener;

/**
 * Something that can be locked for a modifying operation. Fires the property "locked" when the
 * lock state changes.
 */
public interface DFLockable {

    /**
     * @param reason description of the operation wanting the lock
     * @throws AlreadyLockedException when it is locked already (or locked forever)
     */
    DFLock obtainLock(String reason) throws AlreadyLockedException;

    boolean isLocked();

    /** True when this lockable can never be locked, e.g. read-only data. */
    boolean isLockedForever();

    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);
}
