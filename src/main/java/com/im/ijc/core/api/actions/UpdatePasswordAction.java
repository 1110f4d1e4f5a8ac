/*
 * Lets the user change their own password for the schema behind the selected nodes. The action is
 * enabled only when findUpdatePasswordService finds an UpdatePasswordService capability among the
 * activated nodes. performAction looks that service up, shows a modal OK/Cancel dialog through
 * showUiDialog, and passes the old and new passwords from the returned panel to updateMyPassword.
 * A null panel, whether from cancelling or from a dialog failure, ends the action without calling
 * the service.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.capabilities.UpdatePasswordService;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.security.ui.ConfirmUpdatePasswordPanel;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class UpdatePasswordAction extends AbstractSecurityAction {
    private static final Logger LOG = Logger.getLogger(UpdatePasswordAction.class.getName());

    @Override
    protected void performAction(Node[] activatedNodes) {
        // Returns early when no activated node exposes the capability.
        UpdatePasswordService pwService = findUpdatePasswordService(activatedNodes);
        if(pwService == null) {
            return;
        }
        ConfirmUpdatePasswordPanel p = showUiDialog(getMsg("TITLE_changePassword"), getMsg("LBL_update"), getMsg("LBL_cancel"));
        if(p == null) {
            // User cancelled
            return;
        }
        try {
            // Any failure of the update is logged at INFO and its localized message is shown in an
            // error dialog. The update is not retried.
            pwService.updateMyPassword(p.getOldPassword(), p.getNewPassword());
        } catch(Exception exc) {
            LOG.log(Level.INFO, null, exc);
            Dialogs.showError(exc.getLocalizedMessage());
        }
    }

    /**
     * Builds and shows the dialog through UIUtilities.invokeAndWaitCheckAwt and returns the panel
     * only when the custom OK button was the chosen option. Any other result, such as the cancel
     * button or closing the window, yields null. An exception while showing the dialog is logged
     * as SEVERE and also yields null, so callers treat failure the same as cancel.
     */
    public static ConfirmUpdatePasswordPanel showUiDialog(final String title, final String okLabel, final String cancelLabel) {
        try {
            return UIUtilities.<ConfirmUpdatePasswordPanel>invokeAndWaitCheckAwt(new Callable<ConfirmUpdatePasswordPanel>() {
                @Override
                public ConfirmUpdatePasswordPanel call() throws Exception {
                    JButton okButton = new JButton(okLabel);
                    JButton cancelButton = new JButton(cancelLabel);
                    ConfirmUpdatePasswordPanel p = new ConfirmUpdatePasswordPanel(okButton);
                    DialogDescriptor dd = new DialogDescriptor(p, title);
                    dd.setModal(true);
                    okButton.setDefaultCapable(true);
                    dd.setOptionType(DialogDescriptor.OK_CANCEL_OPTION);
                    // notify returns the chosen option object, which is why the identity check
                    // below compares the result against okButton.
                    dd.setOptions(new Object[] { okButton, cancelButton });
                    dd.setNoDefaultClose(true);
                    Object result = DialogDisplayer.getDefault().notify(dd);
                    return result == okButton ? p : null;
                }
            });
        } catch(final Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }
    }


    @Override
    protected int mode() {
        return 8;
    }

    @Override
    public String getName() {
        return getMsg("NAME_updatePassword");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/UpdatePassword.png";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("com.im.ijc.core.api.actions.UpdatePasswordAction");
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[]{SchemaProviderCookie.class};
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        // Enabled exactly when the same lookup that performAction uses would succeed.
        return findUpdatePasswordService(activatedNodes) != null;
    }

    private static UpdatePasswordService findUpdatePasswordService(Node[] activatedNodes) {
        return findSchemaCapability(activatedNodes, UpdatePasswordService.class);
    }

    private static String getMsg(String bundle) {
        return NbBundle.getMessage(UpdatePasswordAction.class, bundle);
    }
}
