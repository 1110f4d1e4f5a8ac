/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link BackgroundRunner} for modifying work: {@link #start} takes the lock of the lockable
 * (when another runner's job holds it, this one starts once that job releases it; when something
 * else holds it, start tells the user and returns null) and creates a read-write environment
 * holding it. The lock is released and the environment finished after phase 1 (after phase1Finally).
 */
public abstract class UIBackgroundRunnerRW extends BackgroundRunner {

    private static final Logger LOG = Logger.getLogger(UIBackgroundRunnerRW.class.getName());

    private final DFLockable lockable;
    private final String name;
    private final boolean cancelable;
    private volatile DFEnvironmentRW env;
    private volatile DFLock lock;
    private final List<UIBackgroundRunnerRW> startAfterRelease = new CopyOnWriteArrayList<>();
    /** The runner whose job holds the lock of each lockable; guards {@link #released}. */
    private static final Map<DFLockable, UIBackgroundRunnerRW> HOLDERS = new WeakHashMap<>();
    private boolean released;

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
        synchronized (HOLDERS) {
            // Taking the lock and noting its holder is one step, so a runner refused the lock still
            // finds the holder (it can't mark itself released before this one has looked).
            try {
                lock = lockable.obtainLock(name);
                HOLDERS.put(lockable, this);
            } catch (AlreadyLockedException exc) {
                UIBackgroundRunnerRW holder = HOLDERS.get(lockable);
                if (holder != null && !holder.released) {
                    // another runner's job (maybe the one this is started from) holds the lock
                    holder.startAfterRelease.add(this);
                } else {
                    ErrorNotifier.notifyUser(exc, name);
                }
                return null;
            }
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

    /** Releases the lock and finishes the environment, also when a subclass's phase1Finally skips super. */
    @Override
    void afterPhase1() {
        try {
            DFLock l = lock;
            if (l != null && l.isValid()) {
                l.release();
            }
        } finally {
            synchronized (HOLDERS) {
                released = true;
                HOLDERS.remove(lockable, this);
            }
            env.getFeedback().finish();
            for (UIBackgroundRunnerRW r : startAfterRelease) {
                r.start();
            }
        }
    }
}
