/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

/**
 * Service (default lookup) creating the environments used by background work.
 */
public interface EnvironmentsFactory {

    DFEnvironmentRO createRO(String progressName, boolean cancelable);

    DFEnvironmentRW createRW(DFLock lock, String progressName, boolean cancellable);
}
