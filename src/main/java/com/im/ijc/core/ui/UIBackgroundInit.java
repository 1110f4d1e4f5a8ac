package com.im.ijc.core.ui;

import java.awt.Component;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.openide.util.RequestProcessor;

/**
 * Util class to initialize UI components in a background thread without blocking the EDT.
 *
 */
class UIBackgroundInit {
    
    public static UIBackgroundInit getDefault() {
        return INSTANCE;
    }


    /**
     * run is called twice. The first call runs on the worker thread, where ui is still null and
     * initUI builds the component. The second runs on the EDT through invokeLater, where the
     * instance unregisters itself and calls insertUI.
     */
    public abstract static class Initializer implements Runnable {

        public Initializer(Object key) {
            this.key = key;
        }
        private Object key;
        private Component ui;
        private RequestProcessor.Task task;
        private UIBackgroundInit runner;

        /**
         * Returns the key this initializer was created with.
         */
        protected final Object getKey() {
            return key;
        }

        /**
         * Called in a worker thread, creates the component.
         * @param key - the key of this initializer
         */
        protected abstract Component initUI(Object key);

        /**
         * Called in the EDT to insert the created UI element.
         */
        protected abstract void insertUI(Object key, Component ui);

        /**
         * Called when this Initializer has been cancelled.
         */
        protected void notifyCancelled() {
            // do nothing, unless overridden by subclasses
        }

        @Override
        public final void run() {
            if ((ui != null) || (task != null && task.isFinished())) {
                synchronized (runner) {
                    // Remove and re-put keeps a newer Initializer that startInit registered under
                    // the same key.
                    Initializer val = runner.pendingInits.remove(key);
                    if (val != this) {
                        runner.pendingInits.put(key, val);
                    }
                }
                task = null;
                runner = null;
                if (ui != null) {
                    insertUI(key, ui);
                }
            } else {
                try {
                    this.ui = this.initUI(key);
                } finally {
                    // In finally, so the EDT pass and unregistering still happen when initUI
                    // throws; insertUI is then skipped because ui stays null.
                    SwingUtilities.invokeLater(this);
                }
            }
        }
    }
    /**
     * Delay in milliseconds passed to post; 0 queues the task at once.
     */
    private static final int SAFE_DELAY = 0;
    private Map<Object, Initializer> pendingInits = new HashMap();
    private Map<Object, Reference<RequestProcessor>> processors = new HashMap();
    private static final UIBackgroundInit INSTANCE = new UIBackgroundInit();

    private UIBackgroundInit() {
    }

    /**
     * Initiates the creation of the UI component through the given {@link Initializer}.
     */
    public void startInit(Initializer init) {
        boolean cancelled = false;
        Initializer pending;
        synchronized (this) {
            pending = pendingInits.get(init.getKey());
            if (pending != null) {
                // cancel succeeds only if the old task has not started yet. notifyCancelled is
                // then called outside the lock.
                cancelled = pending.task.cancel();
            }
            init.runner = this;
            pendingInits.put(init.getKey(), init);
            Reference<RequestProcessor> ref = processors.get(init.getKey());
            RequestProcessor initProcessor = ref == null ? null : ref.get();
            if (initProcessor == null) {
                // One single-thread processor per key, so inits for the same key run one after
                // another. It is held weakly, so it can be collected once no task refers to it.
                initProcessor = new RequestProcessor("background ui init", 1);
                processors.put(init.getKey(), new WeakReference(initProcessor));
            }
            init.task = initProcessor.post(init, SAFE_DELAY);
        }
        if ((pending != null) && cancelled) {
            pending.notifyCancelled();
            pending.task = null;
            pending.runner = null;
        }
    }
}
