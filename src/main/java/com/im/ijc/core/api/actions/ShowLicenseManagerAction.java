/*
 * Opens the license manager panel in a modal dialog with a single close option. When that option
 * is pressed it reinitializes the application's licenses, so changes made in the panel take
 * effect. The action is synchronous because it builds and shows Swing components.
 */
package com.im.ijc.core.api.actions;

import chemaxon.license.gui.LicenseManagerGUI;

import com.im.commons.ui.UIUtilities;
import com.im.df.api.friend.commons.IJCLicenses;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

public final class ShowLicenseManagerAction extends CallableSystemAction {

    public void performAction() {
        // Swing components are built and shown below, so this must run on the event dispatch
        // thread.
        UIUtilities.checkEDT();

        final LicenseManagerGUI lm = new LicenseManagerGUI();
        JPanel panel = lm.createContentPanel();
        ActionListener onClose = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reloads licenses after the user may have added or removed keys in the panel.
                IJCLicenses.initialize();
            }
        };
        DialogDescriptor dd = new DialogDescriptor(
                panel,
                NbBundle.getMessage(ShowLicenseManagerAction.class, "DESC_LicenseManager"),
                true,
                new Object[]{DialogDescriptor.CLOSED_OPTION},
                DialogDescriptor.CLOSED_OPTION,
                DialogDescriptor.BOTTOM_ALIGN,
                getHelpCtx(),
                onClose);
        Dialog d = DialogDisplayer.getDefault().createDialog(dd);
        // The dialog is modal, so this call blocks until it is closed.
        d.setVisible(true);
    }

    public String getName() {
        return NbBundle.getMessage(ShowLicenseManagerAction.class, "CTL_ShowLicenseManager");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/licensekey16.png";
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("licenses");
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
