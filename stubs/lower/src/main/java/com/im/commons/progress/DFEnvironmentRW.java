/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

/**
 * Environment of a modifying operation: it also carries the lock that allows the modification.
 */
public interface DFEnvironmentRW extends DFEnvironmentRO {

    DFLock getLock();
}
