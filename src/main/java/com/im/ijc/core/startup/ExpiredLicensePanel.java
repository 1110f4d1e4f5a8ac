/*
 * Shows a modal dialog about an expired or missing license with buttons to open the license
 * manager or to close it, plus a "do not show next time" choice kept in module preferences.
 * showDialog first checks that preference unless noLicense is set, builds the panel and dialog,
 * blocks while it is shown, then runs the license manager action if that button was pressed. The
 * opt-out is stored only when one of the two buttons closed the dialog and the checkbox is ticked.
 */
package com.im.ijc.core.startup;

import com.im.commons.ui.UIUtilities;
import com.im.ijc.core.api.actions.ShowLicenseManagerAction;

import java.awt.Dialog;
import java.util.prefs.Preferences;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.actions.SystemAction;

/**
 * Panel, that shows message with expired license and buttons for opening License Manager and closing the dialog.
 */
final class ExpiredLicensePanel extends javax.swing.JPanel {

    /**
     * Key in this module's preferences; absent or true lets the dialog show, false means the user
     * opted out.
     */
    private static final String EXPIRED_PREF_NAME = "ShowExpiredLicenseDialog";

    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea licensesTextArea;
    private javax.swing.JCheckBox notShowNextTimeCheckBox;

    /**
     * Creates new form ExpiredLicensePanel
     */
    ExpiredLicensePanel(String text, boolean noLicense) {
        // The text goes into a read-only area; with noLicense the opt-out checkbox is disabled
        // because that dialog ignores the preference.
        initComponents();
        licensesTextArea.setText(text);
        notShowNextTimeCheckBox.setEnabled(!noLicense);
    }

    /**
     * GroupLayout stacks label, scrollable text area and checkbox; all three stretch to the width
     * from a preferred 503, and only the text area grows vertically from its preferred 112.
     */
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        licensesTextArea = new javax.swing.JTextArea();
        notShowNextTimeCheckBox = new javax.swing.JCheckBox();

        jLabel1.setText(NbBundle.getMessage(ExpiredLicensePanel.class, "ExpiredLicensePanel.jLabel1.text")); // NOI18N

        licensesTextArea.setColumns(20);
        licensesTextArea.setEditable(false);
        licensesTextArea.setRows(5);
        jScrollPane1.setViewportView(licensesTextArea);

        notShowNextTimeCheckBox.setText(NbBundle.getMessage(ExpiredLicensePanel.class, "ExpiredLicensePanel.notShowNextTimeCheckBox.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 503, Short.MAX_VALUE)
                    .addComponent(notShowNextTimeCheckBox, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 503, Short.MAX_VALUE)
                    .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 503, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 112, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(notShowNextTimeCheckBox)
                .addContainerGap())
        );
    }

    /**
     * Shows the dialog.
     *
     * @param text - explanation message about expired license
     * @param noLicense - if true, "Do not show next time" checbox is disabled,
     * the dialog is always shown and its close button is labelled as exit
     */
    public static void showDialog(String text, boolean noLicense) {
        // A missing license bypasses the stored opt-out; an expired one honours it.
        if (noLicense || canShowDialog()) {
            // The dialog is modal and built here, so this is expected to run on the event dispatch
            // thread.
            UIUtilities.checkEDT();
            ExpiredLicensePanel elp = new ExpiredLicensePanel(text, noLicense);

            JButton showLicenseManager = new JButton(NbBundle.getMessage(ExpiredLicensePanel.class, "ExpiredLicensePanel.showLicenseManagerButton"));

            // With noLicense the second button is labelled as exit instead of close; this method
            // itself does not exit.
            JButton close = new JButton(NbBundle.getMessage(ExpiredLicensePanel.class, noLicense ? "ExpiredLicensePanel.exitButton" : "ExpiredLicensePanel.closeButton"));

            // Passing the two buttons as options makes getValue return whichever button object was
            // pressed; the default button is the license manager one without a license and close
            // otherwise.
            DialogDescriptor dd = new DialogDescriptor(
                    elp,
                    NbBundle.getMessage(ExpiredLicensePanel.class, "ExpiredLicensePanel.dialogTitle"),
                    true,
                    new Object[]{showLicenseManager, close},
                    noLicense ? showLicenseManager : close,
                    DialogDescriptor.DEFAULT_ALIGN,
                    new HelpCtx("licenses"),
                    null);

            Dialog createDialog = DialogDisplayer.getDefault().createDialog(dd);
            // Modal, so this blocks until a button is pressed or the window is closed.
            createDialog.setVisible(true);
            // Closing the window another way matches neither button, so the checkbox state is then
            // not saved.
            if (dd.getValue() == showLicenseManager) {
                //not need to run in EDT - already is
                SystemAction.get(ShowLicenseManagerAction.class).performAction();
                // The opt-out is stored after the license manager action returns.
                elp.savePrefsIfNecessary();
            } else if (dd.getValue() == close) {
                elp.savePrefsIfNecessary();
            }
        }
    }

    private static boolean canShowDialog() {
        Preferences prefs = NbPreferences.forModule(ExpiredLicensePanel.class);
        // Defaults to true, so the dialog shows until the user opts out.
        return prefs.getBoolean(EXPIRED_PREF_NAME, true);
    }

    /**
     * Only ever writes false; an unticked checkbox leaves the stored value as it was, and nothing
     * here sets it back to true.
     */
    private void savePrefsIfNecessary() {
        if (notShowNextTimeCheckBox.isSelected()) {
            Preferences prefs = NbPreferences.forModule(ExpiredLicensePanel.class);
            prefs.putBoolean(EXPIRED_PREF_NAME, false);
        }
    }

}
