/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Exceptions;
import org.openide.util.RequestProcessor;

/**
 * Background work in two phases: phase 1 runs off the event thread, phase 2 afterwards on it.
 * When phase 1 is cancelled or fails, {@link #phase1Cancelled} or {@link #phase1Exception} decide
 * whether phase 2 still runs; {@link #phase1Finally} always runs after phase 1, off the event
 * thread.
 */
public abstract class BackgroundRunner {

    private static final Logger LOG = Logger.getLogger(BackgroundRunner.class.getName());
    private static final RequestProcessor RP = new RequestProcessor("BackgroundRunner", 32);

    private static final ThreadLocal<BackgroundRunner> CURRENT = new ThreadLocal<>();

    private volatile Task task;

    /** The runner whose phase 1 runs on this thread, or null. */
    static BackgroundRunner current() {
        return CURRENT.get();
    }

    /** The work done off the event thread. */
    public abstract void phase1InRequestProcessor();

    /**
     * Phase 1 threw a CancelException.
     *
     * @return whether phase 2 runs anyway
     */
    public boolean phase1Cancelled(CancelException exc) {
        LOG.log(Level.FINE, "Cancelled: " + this, exc);
        return false;
    }

    /**
     * Phase 1 threw an exception. This default reports it.
     *
     * @return whether phase 2 runs anyway
     */
    public boolean phase1Exception(Exception exc) {
        Exceptions.printStackTrace(exc);
        return false;
    }

    /** Runs after phase 1 in any case, still off the event thread. */
    public void phase1Finally() {
    }

    /** The runner's own clean-up after {@link #phase1Finally}, which subclasses may override without calling super. */
    void afterPhase1() {
    }

    /** The work done on the event thread after phase 1. */
    public void phase2InAWT() {
    }

    /**
     * Starts phase 1 in a request processor.
     *
     * @return the running job
     */
    public Task start() {
        final Task t = new Task();
        task = t;
        RP.post(() -> runPhase1(t));
        return t;
    }

    /** The job of the last {@link #start}, or null before it. */
    public Task getTask() {
        return task;
    }

    private void runPhase1(Task t) {
        boolean runPhase2 = false;
        try {
            try {
                CURRENT.set(this);
                phase1InRequestProcessor();
                runPhase2 = true;
            } catch (CancelException exc) {
                runPhase2 = phase1Cancelled(exc);
            } catch (Exception exc) {
                runPhase2 = phase1Exception(exc);
            } finally {
                CURRENT.remove();
                try {
                    phase1Finally();
                } finally {
                    afterPhase1();
                }
            }
        } catch (RuntimeException | Error err) {
            LOG.log(Level.WARNING, "Background work failed: " + this, err);
            runPhase2 = false;
        } finally {
            t.phase1Finished(runPhase2 && hasPhase2() ? this::phase2InAWT : null);
        }
    }

    /**
     * Whether the runner has work for the event thread. A runner without it finishes with phase 1,
     * so a thread waiting for it does not wait on the event thread, which may itself be waiting
     * (e.g. a view closing on the event thread waits for its last save).
     */
    private boolean hasPhase2() {
        try {
            return getClass().getMethod("phase2InAWT").getDeclaringClass() != BackgroundRunner.class;
        } catch (NoSuchMethodException ex) {
            return true;
        }
    }
}
