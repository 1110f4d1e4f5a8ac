/*
 * Panel that implements the progress environment and feedback by passing calls to a NetBeans
 * ProgressHandle. Subclasses supply addMessage and the visible content. Every progress call goes
 * through checkState. Once finish has run, the handle is dropped, and later calls only log where
 * the handle was first closed. A cancellable handle sends the UI cancel request to cancel(), which
 * renames the handle, posts a progress message and raises the cancelled flag that the running work
 * reads through isCancelled.
 */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.util.Cancellable;
import org.openide.util.NbBundle;

/**
 * The abstract panel that implements DFEnvironmentRO by using ProgressHandle.
 */
public abstract class AbstractProgressHandlePanel extends JPanel implements DFEnvironmentRO, DFFeedback {
  private static final Logger logger = Logger.getLogger(AbstractProgressHandlePanel.class.getName());

  private String id =  UUID.randomUUID().toString();
  protected String progressHandlerName;
  protected ProgressHandle progress;
  protected boolean cancelled;
  /**
   * Holds a stack trace captured in finish, so that calls made after closing can log where the
   * handle was closed.
   */
  private Exception progressAlreadyDestroyedFrom;

  public AbstractProgressHandlePanel(String progressHandlerName, boolean cancelable) {
    this.progressHandlerName = progressHandlerName;
    cancelled = false;
    // Only a cancellable handle gets an EnvCancellable, so only then can the progress UI call
    // cancel().
    if (cancelable) {
      progress = ProgressHandleFactory.createHandle(progressHandlerName, new EnvCancellable());
    } else {
      progress = ProgressHandleFactory.createHandle(progressHandlerName);
    }
    progressAlreadyDestroyedFrom = null;
  }

  public String getId() {
    return id;
  }

  public DFFeedback getFeedback() {
    return this;
  }

  public void switchToIndeterminate() {
    if (checkState()) {
      progress.switchToIndeterminate();
    }
  }

  public void switchToDeterminate(int workunits) {
    if (checkState()) {
      progress.switchToDeterminate(workunits);
    }
  }

  public void progress(int workunit) {
    if (checkState()) {
      progress.progress(workunit);
    }
  }

  public void finish() {
    if (checkState()) {
      // The handle is set to null after finishing so that a second finish, or a later progress
      // call, fails checkState and is not passed to a closed handle.
      progress.finish();
      progress = null;
      progressAlreadyDestroyedFrom = new Exception();
    }
  }

  /**
   * Returns false, and logs two stack traces, when the handle has already been finished: the
   * current caller and the caller that closed it.
   */
  private boolean checkState() {
    if (progress == null) {
      String msg = "AbstractProgressHandlePanel already closed. Fix the code: " + this.getClass().getName() + " / " + progressHandlerName;
      logger.log(Level.INFO, msg, new IllegalStateException());
      logger.log(Level.INFO, "Already closed from this code:", progressAlreadyDestroyedFrom);
      return false;
    } else {
      return true;
    }
  }

  /**
   * If the panel is collected while its handle is still open, the handle is finished here and the
   * missing finish call is logged.
   */
  public void finalize() throws Throwable {
    try {
      if (progress != null) {
        logger.log(Level.INFO, "Closing progress in finalize() method. Fix the code: " + this.getClass().getName() + " / " + progressHandlerName, new IllegalStateException());
        progress.finish();
      }
    } finally {
      super.finalize();
    }
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * After finish this does nothing, so isCancelled stays false.
   */
  public void cancel() {
    if (checkState()) {
      progress.setDisplayName(NbBundle.getMessage(AbstractProgressHandlePanel.class, "NAME_cancelling"));
      addMessage(Type.PROGRESS_MESSAGE, NbBundle.getMessage(AbstractProgressHandlePanel.class, "NAME_cancelling"), null);
      cancelled = true;
    }
  }

  protected class EnvCancellable implements Cancellable {

    /**
     * Returning true accepts the cancel request at once. The work itself stops only when it next
     * checks isCancelled.
     */
    public boolean cancel() {
      AbstractProgressHandlePanel.this.cancel();
      return true;
    }
  }
}
