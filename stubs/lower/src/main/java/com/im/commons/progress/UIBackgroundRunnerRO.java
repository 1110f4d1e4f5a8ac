/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link BackgroundRunner} with a read-only environment showing its progress under the given
 * name; errors and cancellation are reported to that environment, which is finished after phase 1.
 */
public abstract class UIBackgroundRunnerRO extends BackgroundRunner {

    private static final Logger LOG = Logger.getLogger(UIBackgroundRunnerRO.class.getName());

    private final String name;
    private final boolean cancelable;
    private DFEnvironmentRO env;

    public UIBackgroundRunnerRO(String name, boolean cancelable) {
        this.name = name;
        this.cancelable = cancelable;
    }

    public synchronized DFEnvironmentRO getEnvironment() {
        if (env == null) {
            env = EnvUtils.createDefaultEnvironmentRO(name, cancelable);
        }
        return env;
    }

    @Override
    public Task start() {
        getEnvironment();
        return super.start();
    }

    @Override
    public boolean phase1Cancelled(CancelException exc) {
        getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, name + ": cancelled", null);
        return false;
    }

    @Override
    public boolean phase1Exception(Exception exc) {
        LOG.log(Level.INFO, name, exc);
        getEnvironment().getFeedback().addMessage(DFFeedback.Type.ERROR, RunnerMessages.errorText(name, exc), exc);
        return false;
    }

    @Override
    public void phase1Finally() {
        getEnvironment().getFeedback().finish();
    }
}
