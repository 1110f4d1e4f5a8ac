/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

/**
 * A lock obtained from a {@link DFLockable}; valid until released.
 */
public interface DFLock {

    void release();

    boolean isValid();
}
