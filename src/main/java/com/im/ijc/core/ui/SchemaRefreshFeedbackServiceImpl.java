/*
 * Reports a failed connection during a schema refresh with a modal dialog showing the URL and
 * offering "try again" and OK. The dialog's outcome is kept in two volatile flags that the caller
 * reads after the call returns: enabled turns false when the user ticks the do-not-show-again box,
 * and retry is true only when "try again" closed the dialog. Volatile fields let a flag written on
 * the event thread be seen by the calling thread.
 */
package com.im.ijc.core.ui;

import com.chemaxon.dif.db.support.SchemaRefreshFeedbackService;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class SchemaRefreshFeedbackServiceImpl implements SchemaRefreshFeedbackService {

    private volatile boolean enabled = true;
    private volatile boolean retry  = false;
    
    private final static Logger LOG = Logger.getLogger(SchemaRefreshFeedbackServiceImpl.class.getName());

    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public boolean isRetry() {
        return retry;
    }

    @Override
    public void connectionToConnectFailed(final String urlValue) {
        // On the event thread the dialog is shown directly, because invokeAndWait there would
        // throw; otherwise the call blocks until the dialog closes so the flags are set before it
        // returns.
        if (EventQueue.isDispatchThread()) {
            showDialog(urlValue);
        } else {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    showDialog(urlValue);
                });
            } catch (InterruptedException | InvocationTargetException ex) {
                // On interruption or an exception inside the dialog, the flags keep their previous
                // values.
                LOG.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    private void showDialog(String urlValue) {
        JButton tryAgainButton = new JButton(NbBundle.getMessage(SchemaRefreshFeedbackServiceImpl.class, "SchemaRefreshFeedbackServiceImpl.tryAgain"));
        String msg = NbBundle.getMessage(SchemaRefreshFeedbackServiceImpl.class, "SchemaRefreshFeedbackServiceImpl.connectionBroken", urlValue);
        SchemaRefreshPanel panel = new SchemaRefreshPanel(msg);
        Object[] options = {tryAgainButton, DialogDescriptor.OK_OPTION};
        DialogDescriptor dd = new DialogDescriptor(panel,
                NbBundle.getMessage(SchemaRefreshFeedbackServiceImpl.class, "SchemaRefreshFeedbackServiceImpl.networkError"),
                true, options, this, 0, HelpCtx.DEFAULT_HELP, null);
        Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);
        dialog.setVisible(true);

        enabled = panel.showAgain();
        // Closing with OK or the window's close control leaves retry false.
        retry = dd.getValue() == tryAgainButton;
    }
}
