/*
 * Produces the UI-backed read-only and read-write progress environments, passing the caller's
 * arguments through unchanged.
 */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvironmentsFactory;

public class UIEnvFactory implements EnvironmentsFactory {
    public DFEnvironmentRO createRO(String progressName, boolean cancelable) {
        return new UIEnvironmentRO(progressName, cancelable);
    }
    
    public DFEnvironmentRW createRW(DFLock lock, String progressName, boolean cancellable) {
        // Only the read-write variant takes the lock.
        return new UIEnvironmentRW(lock, progressName, cancellable);
    }

}
