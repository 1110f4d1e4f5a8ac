/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The running job of a {@link BackgroundRunner}: finished once phase 1 and (when it runs) phase 2
 * are done. Waiting on the event thread runs a pending phase 2 directly instead of deadlocking.
 */
public class Task {

    private final CountDownLatch phase1Done = new CountDownLatch(1);
    private final CountDownLatch finished = new CountDownLatch(1);
    private final AtomicBoolean phase2Claimed = new AtomicBoolean();
    private final List<Runnable> followers = new ArrayList<>();
    private volatile Runnable phase2;

    Task() {
    }

    /** Blocks until the job is finished. */
    public void waitFinished() {
        try {
            if (EventQueue.isDispatchThread()) {
                phase1Done.await();
                runPhase2();
            }
            finished.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean isFinished() {
        return finished.getCount() == 0;
    }

    /**
     * Runs the runnable once the job is finished, in the thread that finishes it (the event thread
     * when phase 2 runs), or at once in this thread when it has finished already.
     */
    public void thenRun(Runnable runnable) {
        synchronized (followers) {
            if (!isFinished()) {
                followers.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    /** Phase 1 ended; phase2 (may be null) is the part still to run on the event thread. */
    void phase1Finished(Runnable phase2) {
        this.phase2 = phase2;
        phase1Done.countDown();
        if (phase2 == null) {
            markFinished();
        } else {
            EventQueue.invokeLater(this::runPhase2);
        }
    }

    private void runPhase2() {
        Runnable p2 = phase2;
        if (p2 != null && phase2Claimed.compareAndSet(false, true)) {
            try {
                p2.run();
            } finally {
                markFinished();
            }
        }
    }

    void markFinished() {
        List<Runnable> toRun;
        synchronized (followers) {
            if (isFinished()) {
                return;
            }
            finished.countDown();
            toRun = new ArrayList<>(followers);
            followers.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }
}
