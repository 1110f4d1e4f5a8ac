/*
 * Saves a view's XML configuration on a request processor with throughput 1 and writes whatever
 * string was handed in most recently. scheduleSave stores the string under a lock and reschedules
 * one task that each instance creates once. run copies the string under the same lock, then starts
 * a background runner that holds the view's lockable and passes the string to the view's item
 * content. The processor thread then blocks until that write ends. Because the same task is
 * rescheduled, several quick calls may end in one save of the last string.
 */
package com.im.ijc.core.api.views;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.util.DIFUtilities;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

/**
 * Handles the save of xml defining a view. It uses {@link DFLockable} to prevent multiple concurrent saves.
 */
class SaveViewRunner implements Runnable {
    private static final Logger LOG = Logger.getLogger(SaveViewRunner.class.getName());

    /**
     * Request processor to handle saving of views.
     */
    private static RequestProcessor saveRP = new RequestProcessor("View saving RP", 1);

    private final AbstractViewTopComponent viewTC;
    private final String taskName;
    private final RequestProcessor.Task task;
    private final DFLockable lockable;
    private String contentToSave;
    /**
     * Guards contentToSave, which the caller's thread writes and the processor thread reads.
     */
    private final Object lock = new Object();

    public SaveViewRunner(AbstractViewTopComponent viewTC) {
        this.viewTC = viewTC;
        this.taskName = NbBundle.getMessage(SaveViewRunner.class, "MSG_SaveViewState", viewTC.getView().getName());
        this.task = saveRP.create(this);
        lockable = DIFUtilities.getLockable(viewTC.getView());
        // A view whose lockable is already locked forever is rejected here, before any save is
        // scheduled.
        Preconditions.checkArgument(!lockable.isLockedForever());
    }

    public RequestProcessor.Task scheduleSave(String contentToSave) {
        synchronized (lock) {
            setContentToSave(contentToSave);
            // Storing the content and rescheduling inside one lock means run reads either the
            // previous string or this one, never a partial update.
            task.schedule(0);
        }
        return task;
    }

    @VisibleForTesting
    void setContentToSave(String contentToSave) {
        this.contentToSave = contentToSave;
    }

    @Override
    public void run() {
        final String stringContent;
        synchronized (lock) {
            stringContent = contentToSave;
        }
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable, taskName, false) {

            @Override
            public void phase1InRequestProcessor() {
                LOG.log(Level.FINEST, "Saving state: {0}", stringContent);
                viewTC.getView().getItemContent().setConfiguration(stringContent, getEnvironment());
            }
        };
        // Waiting here holds the single processor thread until the write ends, so the next
        // scheduled save cannot overlap it.
        runner.start().waitFinished();
    }
    
}
