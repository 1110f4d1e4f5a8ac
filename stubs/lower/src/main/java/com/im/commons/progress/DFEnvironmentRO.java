/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

/**
 * Environment of a read-only operation: where its progress and messages go.
 */
public interface DFEnvironmentRO {

    /** Environment that drops all progress and messages and is never cancelled. */
    DFEnvironmentRO DEV_NULL = new EnvUtils.NullEnvironment();

    DFFeedback getFeedback();
}
