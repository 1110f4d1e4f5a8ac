/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link BackgroundRunner} for modifying work: {@link #start} takes the lock of the lockable
 * (returning null, after telling the user, when it is locked already) and creates a read-write
 * environment holding it. The lock is released and the environment finished after phase 1.
 */
public abstract class UIBackgroundRunnerRW extends BackgroundRunner {

    private static final Logger LOG = Logger.getLogger(UIBackgroundRunnerRW.class.getName());

    private final DFLockable lockable;
    private final String name;
    private final boolean cancelable;
    private volatile DFEnvironmentRW env;
    private volatile DFLock lock;
    private final List<UIBackgroundRunnerRW> startAfterRelease = new CopyOnWriteArrayList<>();

    public UIBackgroundRunnerRW(DFLockable lockable, String name, boolean cancelable) {
        this.lockable = lockable;
        this.name = name;
        this.cancelable = cancelable;
    }

    /** The environment of the running job; null before {@link #start}. */
    public DFEnvironmentRW getEnvironment() {
        return env;
    }

    /**
     * @return the job, or null when the lockable is locked already
     */
    @Override
    public Task start() {
        try {
            lock = lockable.obtainLock(name);
        } catch (AlreadyLockedException exc) {
            BackgroundRunner outer = current();
            if (outer instanceof UIBackgroundRunnerRW && ((UIBackgroundRunnerRW) outer).lockable == lockable) {
                // started from inside a job that holds this lock: runs once that job releases it
                ((UIBackgroundRunnerRW) outer).startAfterRelease.add(this);
                return null;
            }
            ErrorNotifier.notifyUser(exc, name);
            return null;
        }
        env = EnvUtils.createDefaultEnvironmentRW(lock, name, cancelable);
        return super.start();
    }

    @Override
    public boolean phase1Cancelled(CancelException exc) {
        env.getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, name + ": cancelled", null);
        return false;
    }

    @Override
    public boolean phase1Exception(Exception exc) {
        LOG.log(Level.INFO, name, exc);
        env.getFeedback().addMessage(DFFeedback.Type.ERROR, RunnerMessages.errorText(name, exc), exc);
        return false;
    }

    @Override
    public void phase1Finally() {
        try {
            DFLock l = lock;
            if (l != null && l.isValid()) {
                l.release();
            }
        } finally {
            env.getFeedback().finish();
            for (UIBackgroundRunnerRW r : startAfterRelease) {
                r.start();
            }
        }
    }
}
