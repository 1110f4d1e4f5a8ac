/*
 * Reports the progress and messages of one long task to the NetBeans UI: a progress handle started
 * by the constructor, an optional modal dialog, the status bar and an Output window tab.
 * openModalProgressDialog schedules a one-shot Swing timer, and the dialog is built only if the
 * task is still running and the request still stands when it fires. Every update is applied to the
 * dialog, if one exists, and recorded in fields under openDialogLock, so a dialog created later
 * replays the last message and work-unit state. finish() ends the handle; later progress calls are
 * then ignored and logged, and cancel() marks the environment cancelled and notifies "cancel"
 * listeners.
 */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.support.DFFeedbackWithModalProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Cancellable;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputEvent;
import org.openide.windows.OutputListener;
import org.openide.windows.OutputWriter;

/**
 * A DFEnvironment implementation which is handling progress info
 * and error messages in the UI - in a popup progress dialog and
 * in the Output window.
 */
public class UIEnvironmentRO implements DFEnvironmentRO, DFFeedback, DFFeedbackWithModalProgressDialog, Cancellable {

    private static final Logger LOG = 
            Logger.getLogger(UIEnvironmentRO.class.getName());
    private static final String OUTPUT_TAB_NAME = NbBundle.getMessage(UIEnvironmentRO.class, "LBL_Messages");
    /**
     * Delay in milliseconds before the dialog appears: if openModalProgressDialog is called at 0
     * ms and finish at 500 ms, the timer is stopped and no dialog is shown; if finish comes at
     * 1500 ms, the dialog has been showing for 500 ms.
     */
    private static final int MODAL_DIALOG_DELAY = 1000;
    /**
     * Random UUID string, fixed for the lifetime of the object and returned by getId.
     */
    private final String id;
    private final String progressHandlerName;
    /**
     * Null once finish has run; every progress call checks it through checkProgressHandle first.
     */
    private volatile ProgressHandle progress;
    /**
     * Holds the stack trace captured at the moment finish ran, so a late call can log where the
     * handle was closed.
     */
    private volatile Exception progressAlreadyDestroyedFrom;
    private InputOutput inputOutput;
    /**
     * Guards opened, openDialogTimer, progressDialog, dialogProgressEnv and the replayed state
     * below; its value only serves as a lock object.
     */
    private final Object openDialogLock = new Integer(20081017);
    /**
     * True from the moment a dialog is requested until it is closed, even while the timer is still
     * pending and no dialog exists yet.
     */
    private boolean opened;
    private Timer openDialogTimer;
    private JDialog progressDialog;
    private SimpleProgressPanelRO dialogProgressEnv;
    
    /**
     * The last message of any type and its type; a dialog created later shows it after its initial
     * heading line.
     */
    private String lastMsg;
    private Type lastMsgType;
    /**
     * When true, a new dialog replays totalWorkUnits and currentWorkUnit, for example
     * switchToDeterminate(50) then progress(20) makes it start at 20 of 50.
     */
    private boolean determinate = false;

    private int totalWorkUnits;
    private int currentWorkUnit;
    private final boolean cancelable;
    private volatile boolean cancelled;
    private volatile boolean running;
    private PropertyChangeSupport pcs;

    /**
     * Passing this as the Cancellable only when cancelable lets the progress bar's cancel action
     * call cancel(). The handle is started at once, and the work units stay at -1 until
     * switchToDeterminate is called.
     */
    public UIEnvironmentRO(String progressHandlerName, boolean cancelable) {
        id = UUID.randomUUID().toString();
        this.progressHandlerName = progressHandlerName;
        this.cancelable = cancelable;
        this.cancelled = false;
        progress = cancelable ? ProgressHandleFactory.createHandle(progressHandlerName, this) : ProgressHandleFactory.createHandle(progressHandlerName);
        running = true;
        opened = false;
        totalWorkUnits = -1;
        currentWorkUnit = -1;
        progress.start();
    }

    /**
     * Runs when the timer fires. It builds the dialog under the lock but calls setVisible outside
     * it, because showing a modal dialog blocks until it is closed, and closeModalProgressDialog
     * needs the lock meanwhile. The array lets the anonymous listener reach the dialog created in
     * the same block.
     */
    private void openDialogTimerFinished() {
        final JDialog[] progressDialogRef = new JDialog[1];
        synchronized (openDialogLock) {
            // The task may have finished, or the request may have been withdrawn, during the
            // delay; then nothing is built.
            if (running && opened) {
                dialogProgressEnv = new SimpleProgressPanelRO(progressHandlerName, cancelable) {
                    @Override
                    protected void stopButtonPressed() {
                        // The dialog's stop button cancels the whole environment and closes the
                        // dialog, not just the panel.
                        super.stopButtonPressed();
                        UIEnvironmentRO.this.cancel();
                        UIEnvironmentRO.this.closeModalProgressDialog();
                    }
                };
                // The dialog first shows the handler name as its heading, then replays the
                // recorded message and determinate state.
                dialogProgressEnv.addMessage(Type.PROGRESS_MESSAGE, progressHandlerName, null);
                if (lastMsg != null) {
                    dialogProgressEnv.addMessage(lastMsgType, lastMsg, null);
                }
                if (determinate) {
                    dialogProgressEnv.switchToDeterminate(totalWorkUnits);
                    dialogProgressEnv.progress(currentWorkUnit);
                }
                DialogDescriptor dd = new DialogDescriptor(dialogProgressEnv, progressHandlerName, true,
                        new Object[0], null, DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null);
                progressDialogRef[0] = (JDialog)DialogDisplayer.getDefault().createDialog(dd);
                progressDialogRef[0].pack();
                // The window close button is ignored, so the dialog can only go away through
                // closeModalProgressDialog or the stop button.
                progressDialogRef[0].setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                WindowListener listener = new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        // The listener removes itself first so it reacts to one opening only, then
                        // checks opened under the lock.
                        progressDialogRef[0].removeWindowListener(this);
                        synchronized (openDialogLock) {
                            if (!opened) {
                                closeModalProgressDialog();
                            }
                        }
                    }
                };
                progressDialogRef[0].addWindowListener(listener);
                progressDialog = progressDialogRef[0];
            } else {
                return;
            }
        }
        progressDialogRef[0].setVisible(true);
    }
    
    public String getId() {
        return id;
    }
    
    public void openModalProgressDialog() {
        synchronized (openDialogLock) {
            if (opened)
                return;
            // The timer fires once on the Swing event thread; a second call while a request is
            // pending or shown returns early and does not schedule another.
            openDialogTimer = new Timer(MODAL_DIALOG_DELAY, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openDialogTimerFinished();
                }
            });
            openDialogTimer.setRepeats(false);
            openDialogTimer.start();
            opened = true;
        }
    }

    public void closeModalProgressDialog() {
        // close dialog
        synchronized (openDialogLock) {
            // Does nothing when no dialog was requested. Otherwise it withdraws a pending timer or
            // closes a shown dialog and resets everything to the unrequested state; the progress
            // handle itself is left running.
            if (opened) {
                if (progressDialog != null) {
                    // hide and dispose the dialog later in AWT, doing it inside the lock could deadlock
                    final JDialog dialogToClose = progressDialog;
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            dialogToClose.setVisible(false);
                            dialogToClose.dispose();
                        }
                    });
                    progressDialog = null;
                }
                if (dialogProgressEnv != null) {
                    dialogProgressEnv.finish();
                    dialogProgressEnv = null;
                }
                if (openDialogTimer != null) {
                    openDialogTimer.stop();
                    openDialogTimer = null;
                }
                opened = false;
            }
        }
    }
    
    /**
     * Lazily picks the Output tab named after the handler, or the localized default tab name when
     * the handler name is null or empty; false asks for an existing tab of that name instead of a
     * new one.
     */
    private InputOutput getInputOutput() {
        if (inputOutput == null) {
            if (progressHandlerName == null || progressHandlerName.length() == 0) {
                inputOutput = IOProvider.getDefault().getIO(OUTPUT_TAB_NAME, false);
            } else {
                inputOutput = IOProvider.getDefault().getIO(progressHandlerName, false);
            }
        }
        return inputOutput;
    }

    public DFFeedback getFeedback() {
        return this;
    }

    /**
     * @param type type of feedback message like an error, warning etc
     * @param messageObj feedback message content object, may be simple String or a {@link Callable} which is called when the printed line is activated
     * @param exc optional Throwable object to decorate the feedback, or just <code>null</code>
     */
    public void addMessage(Type type, Object messageObj, Throwable exc) {
        // A null messageObj throws NullPointerException here. Every type, including output window
        // messages, is recorded as lastMsg for later dialog replay.
        final String message = messageObj.toString();
        synchronized (openDialogLock) {
            if (this.dialogProgressEnv != null) {
                this.dialogProgressEnv.addMessage(type, message, exc);
            }
            lastMsg = message;
            lastMsgType = type;
        }
        // Progress types update the handle only while it is unfinished, status bar text goes to
        // the IDE status bar, and all other types go to the Output window.
        if (type == Type.PROGRESS_MESSAGE) {
            if (checkProgressHandle()) {
                progress.progress(message);
            }
        } else if (type == Type.PROGRESS_NAME) {
            if (checkProgressHandle()) {
                progress.setDisplayName(message);
            }
        } else if (type == Type.STATUS_BAR_MESSAGE) {
            StatusDisplayer.getDefault().setStatusText(message);
        } else {
            // A Callable message becomes a clickable output line that calls it when the line is
            // activated.
            OutputListener outl = messageObj instanceof Callable
                    ? new ProxyOutputListener((Callable)messageObj)
                    : null;
            InputOutput io = getInputOutput();
            switch (type) {
                case INFO: {
                    safePrintln(io.getOut(), message, outl);
                    io.getOut().flush();
                    io.setOutputVisible(true);
                    break;
                }
                case WARNING: {
                    String msgStd = NbBundle.getMessage(UIEnvironmentRO.class, "MSG_warning", message);
                    safePrintln(io.getOut(), msgStd, outl);
                    io.getOut().flush();
                    if (exc != null) {
                        exc.printStackTrace(io.getOut());
                    }
                    io.setOutputVisible(true);
                    break;
                }
                case ERROR: {
                    String msgStd = NbBundle.getMessage(UIEnvironmentRO.class, "MSG_error", message);
                    safePrintln(io.getErr(), msgStd, outl);
                    io.getErr().flush();
                    if (exc != null) {
                        exc.printStackTrace(io.getErr());
                    }
                    io.setErrVisible(true);
                    break;
                }
                default:
                    // Reached by any type other than the six handled above.
                    throw new IllegalStateException("Unsupported DFFeedback.Type.");
            }
            // Brings the Output tab to the front after each printed message.
            io.select();
        }
    }

    private static void safePrintln(OutputWriter ow, String msg, OutputListener ol) {
        try {
            ow.println(msg, ol);
        } catch (IOException ioe) {
            // the linked println failed: log it and print the message without the link
            LOG.log(Level.WARNING, null, ioe);
            ow.println(msg);
        }
    }

    /**
     * totalWorkUnits and currentWorkUnit are kept, but a dialog created later will not show them
     * while determinate is false.
     */
    public void switchToIndeterminate() {
        if (checkProgressHandle()) {
            synchronized (openDialogLock) {
                if (dialogProgressEnv != null) {
                    dialogProgressEnv.switchToIndeterminate();
                }
                determinate = false;
            }
            progress.switchToIndeterminate();
        }
    }

    public void switchToDeterminate(int workunits) {
        if (checkProgressHandle()) {
            synchronized (openDialogLock) {
                if (dialogProgressEnv != null) {
                    dialogProgressEnv.switchToDeterminate(workunits);
                }
                determinate = true;
                totalWorkUnits = workunits;
                // Each switch restarts the counter, so a dialog built before the next progress
                // call shows 0 of workunits.
                currentWorkUnit = 0;
            }
            progress.switchToDeterminate(workunits);
        }
    }

    public void progress(int workunit) {
        if (checkProgressHandle()) {
            synchronized (openDialogLock) {
                if (dialogProgressEnv != null) {
                    dialogProgressEnv.progress(workunit);
                }
                currentWorkUnit = workunit;
            }
            progress.progress(workunit);
        }
    }

    /** Closes the modal dialog and finishes the progress handle. */
    public void finish() {
        // The handle is detached under the lock but finished outside it. A second call finds
        // progress null, logs both stack traces and does nothing else.
        ProgressHandle ref = null;
        synchronized (openDialogLock) {
            if (checkProgressHandle()) {
                running = false;
                closeModalProgressDialog();
                ref = progress;
                this.progress = null;
                progressAlreadyDestroyedFrom = new Exception();
            }
        }
        if(ref != null)
            ref.finish();
    }

    /**
     * Returns false after finish; it logs the current stack and the stack recorded in
     * progressAlreadyDestroyedFrom, so both the late caller and the closer show up.
     */
    private boolean checkProgressHandle() {
        if (progress != null) {
            return true;
        }
        String msg = "UIEnvironmentRO progress handle already closed. Fix the code: "
                + getClass().getName() + " / " + progressHandlerName;
        LOG.log(Level.INFO, msg, new IllegalStateException());
        LOG.log(Level.INFO, "Already closed from this code:", progressAlreadyDestroyedFrom);
        return false;
    }

    /** Closes the dialog and finishes the progress, if not finished already. */
    @Override
    public void finalize() throws Throwable {
        try {
            // Covers an environment that was dropped without finish: the dialog is closed and the
            // handle finished, and the log names the handler.
            if (progress != null) {
                LOG.log(Level.INFO, "Closing progress in finalize() method. Fix the code: "
                        + getClass().getName() + " / " + progressHandlerName,
                        new IllegalStateException());
                closeModalProgressDialog();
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
     * The panel is cancelled under the lock, the handle is renamed and shows the cancelling
     * message while it is still open, and listeners get "cancel" changing from false to true. It
     * always returns true.
     */
    public boolean cancel() {
        synchronized (openDialogLock) {
            if (dialogProgressEnv != null) {
                dialogProgressEnv.cancel();
            }
        }
        if (progress != null) {
            progress.setDisplayName(NbBundle.getMessage(UIEnvironmentRO.class, "NAME_cancelling"));
            addMessage(Type.PROGRESS_MESSAGE, NbBundle.getMessage(UIEnvironmentRO.class, "NAME_cancelling"), null);
        }
        if (pcs != null) {
            pcs.firePropertyChange("cancel", false, true);
        }
        cancelled = true;
        return cancelled;
    }

    @Override
    public String toString() {
        return "Env:" + progressHandlerName;
    }

    /**
     * The support object is created on the first registration, so cancel fires nothing while no
     * listener was ever added.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (pcs == null) {
            pcs = new PropertyChangeSupport(this);
        }
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (pcs != null) {
            pcs.removePropertyChangeListener(listener);
        }
    }

    /**
     * Bridges an Output window line to a Callable: activating the line runs it, and any exception
     * it throws is logged as a warning instead of propagating.
     */
    private static final class ProxyOutputListener implements OutputListener {

        private final Callable<?> callable;

        ProxyOutputListener(Callable<?> callable) {
            this.callable = callable;
        }

        @SuppressWarnings("unused")
        public void outputLineSelected(OutputEvent ev) {
        }

        public void outputLineAction(OutputEvent ev) {
            try {
                callable.call();
            } catch (Exception ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        }

        @SuppressWarnings("unused")
        public void outputLineCleared(OutputEvent ev) {
        }
    }
}
