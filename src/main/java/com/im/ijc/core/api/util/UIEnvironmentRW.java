package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;

/**
 * A DFEnvironment implementation which is handling progress info
 * and error messages in the UI - in a popup progress dialog and
 * in the Output window - and holds a DFLock.
 */
public class UIEnvironmentRW extends UIEnvironmentRO implements DFEnvironmentRW {
    public static final long serialVersionUID = 1L;

    /**
     * Set in the constructor and replaceable later through setLock.
     */
    private DFLock lock;

    /**
     * Creates a new instance of UIEnvironmentRW
     * @param lock the DFLock which allows the Env to be used
     * @param progressHandlerName the name of the progress handler
     * @param cancelable if true, the progress is cancelable, else it's standard
     */
    public UIEnvironmentRW(DFLock lock, String progressHandlerName, boolean cancelable) {
        super(progressHandlerName, cancelable);
        this.lock = lock;
    }

    /**
     * Synchronizes on this instance, not on the dialog lock used by the superclass.
     */
    public synchronized void setLock(DFLock lock) {
        this.lock = lock;
    }

    public synchronized DFLock getLock() {
        return this.lock;
    }
}
