package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;

/**
 * Adds a replaceable lock to the read-only progress panel so that it can serve as a read-write
 * environment.
 */
public class SimpleProgressPanelRW extends SimpleProgressPanelRO implements
        DFEnvironmentRW {

    /**
     * Creates new form SimpleProgressPanel
     */
    public SimpleProgressPanelRW(DFLock lock, String progressHandlerName,
            boolean cancellable) {
        super(progressHandlerName, cancellable);
        // Set after the superclass constructor, which runs first and cannot see the lock.
        this.lock = lock;
    }
    private DFLock lock;

    public void setLock(DFLock lock) {
        this.lock = lock;
    }

    public DFLock getLock() {
        return lock;
    }
}
