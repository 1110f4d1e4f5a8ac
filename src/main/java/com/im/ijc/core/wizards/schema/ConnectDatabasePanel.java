/*
 * Builds the wizard form that shows a data-source customizer, an optional store password with a
 * confirmation field, and a remember-credentials checkbox. Without a remote database license, the
 * customizer area, the password panel and the checkbox are hidden, and only the license message
 * shows. setDataSource installs the customizer component for the given data source.
 * updateDatasourceFromUi pushes its edits into that data source. checkValid compares the two
 * passwords before asking the customizer whether its data is valid. propertyChange turns the
 * customizer's "dataValid" and "errorMessage" events into "valid" and "WizardPanel_errorMessage"
 * events on this panel, for whoever listens to it.
 */
package com.im.ijc.core.wizards.schema;

import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.friend.commons.IJCLicenses;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.sql.DataSource;
import javax.swing.JComponent;

import org.openide.WizardValidationException;
import org.openide.util.NbBundle;

/**
 * Database connection panel.
 *
 */
@SuppressWarnings("serial")
final class ConnectDatabasePanel extends javax.swing.JPanel
        implements PropertyChangeListener, ActionListener {

    /**
     * The data source whose customizer is shown; it changes only through setDataSource.
     */
    private DataSource dataSource;
    /**
     * Set only when the customizer found for the data source is a DFCustomizer; validation,
     * applying changes and error messages all go through it, so it stays null until setDataSource
     * finds one.
     */
    private DFCustomizer dfCustomizer;

    /**
     * Creates new form ConnectDatabasePanel.
     */
    ConnectDatabasePanel(DataSource dataSource) {
        initComponents();
        // The panel is its own listener, so toggling the checkbox reaches actionPerformed, which
        // enables or disables the password fields.
        encryptConnection.addActionListener(this);
        // The rememberPassword checkbox sits inside dsCustomizerArea (see initComponents), so
        // hiding the area hides the checkbox as well; the explicit call keeps it hidden in its own
        // right.
        if (IJCLicenses.hasRemoteDBLicense()) {
            licenseError.setVisible(false);
        } else {
            rememberPassword.setVisible(false);
            dsCustomizerArea.setVisible(false);
            passwordPanel.setVisible(false);

        }
    }

    void setDataSource(DataSource dataSource) {
        // This is an identity check, so passing the same instance again adds no second customizer
        // and no duplicate listener.
        if (this.dataSource != dataSource) {
            this.dataSource = dataSource;
            JComponent custo = BeanUtils.findUICustomizer(dataSource, true);
            if (custo != null) {
            	// The customizer fills the CENTER slot, and the remember-credentials checkbox
            	// stays in SOUTH below it; validate() relays out the area after a child is added.
            	dsCustomizerArea.add(custo, BorderLayout.CENTER);
            	dsCustomizerArea.validate();
            }
            if (custo instanceof DFCustomizer) {
                dfCustomizer = (DFCustomizer) custo;
                // Listening here is what lets the customizer's validity and error-message changes
                // reach propertyChange and from there the wizard step.
                dfCustomizer.addPropertyChangeListener(this);
            }
        }
    }

    /**
     * Populates temp fields of the data source with values from fields. Call on the end of the
     * dialog when insert fields are committed by tab or enter.
     */
    DataSource updateDatasourceFromUi() {
        // With no DFCustomizer, nothing is applied and the data source comes back exactly as it
        // was last set.
        if (dfCustomizer != null) {
            dfCustomizer.applyChanges();
        }
        return dataSource;
    }

    /**
     *
     * @return true if the checkbox for remember credentials is selected.
     */
    boolean isRememberPassword() {
        return rememberPassword.isSelected();
    }

    /**
     * Returns false without the remote database license whatever the form holds, and also false
     * when no DFCustomizer was found, so the step cannot be valid in either case.
     */
    boolean isDataValid() {
        if (!IJCLicenses.hasRemoteDBLicense()) {
            return false;
        }
        return dfCustomizer != null && dfCustomizer.isDataValid();
    }

    void checkValid() throws WizardValidationException {
        // The passwords are compared only when encryption is ticked; otherwise the two fields are
        // ignored, even if they hold text.
        if (encryptConnection.isSelected()) {
            char[] bb = storePassword.getPassword();
            char[] check = checkPassword.getPassword();
            // Arrays.equals compares content: "abc" against "abd" fails, while two empty fields
            // count as equal and pass.
            if (!Arrays.equals(bb, check)) {
                // The password field is passed as the component tied to the error, and the message
                // text comes from the bundle key MSG_PasswdMismatch.
                throw new WizardValidationException(storePassword,
                        NbBundle.getMessage(ConnectDatabasePanel.class, "MSG_PasswdMismatch"), null);
            }
        }
        if (dfCustomizer.isDataValid()) {
            return;
        }
        // No component is tied to this error; the customizer's own error message goes in as the
        // detail text.
        throw new WizardValidationException(null,
                NbBundle.getMessage(ConnectDatabasePanel.class, "MSG_InvalidConnection"),
                dfCustomizer.getErrorMessage());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // All three password controls follow the checkbox state, matching the disabled state that
        // initComponents gives them while the box starts unticked.
        if (e.getSource() == encryptConnection) {
            storePassword.setEnabled(encryptConnection.isSelected());
            labelCheckPassword.setEnabled(encryptConnection.isSelected());
            checkPassword.setEnabled(encryptConnection.isSelected());
        }
    }

    /** @return null if password is not encrypted or password entered into jpasswordfield. */
    String getPassword() {
        // An empty password field with encryption on gives an empty string, not null; null means
        // only that encryption is off.
        return encryptConnection.isSelected() ? String.valueOf(storePassword.getPassword()) : null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("dataValid".equals(evt.getPropertyName())) {
            // With both values null, PropertyChangeSupport always delivers the event, since it
            // drops an event only when both values are non-null and equal; here it serves as a
            // bare "recheck validity" signal.
            firePropertyChange("valid", null, null);
        } else if ("errorMessage".equals(evt.getPropertyName())) {
            // The message is read from the customizer, not taken from the event's new value.
            String em = dfCustomizer.getErrorMessage();
            // The old value is "", so an empty error message equals it and no event is sent; any
            // non-empty message is passed on.
            firePropertyChange("WizardPanel_errorMessage", "", em);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
	private void initComponents() {

        dsCustomizerArea = new javax.swing.JPanel();
        rememberPassword = new javax.swing.JCheckBox();
        licenseError = new javax.swing.JScrollPane();
        errorText = new javax.swing.JTextArea();
        passwordPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        encryptConnection = new javax.swing.JCheckBox();
        storePassword = new javax.swing.JPasswordField();
        checkPassword = new javax.swing.JPasswordField();
        labelCheckPassword = new javax.swing.JLabel();

        // The titled border frames both the customizer (CENTER) and the remember-credentials
        // checkbox (SOUTH), since BorderLayout is set on the next line.
        dsCustomizerArea.setBorder(javax.swing.BorderFactory
                .createTitledBorder(org.openide.util.NbBundle.getMessage(
                        ConnectDatabasePanel.class, "TITLE_ConnectDatabase_ConnectionData"))); // NOI18N
        dsCustomizerArea.setLayout(new java.awt.BorderLayout());

        // Credentials are remembered by default unless the user clears the box.
        rememberPassword.setSelected(true);
        rememberPassword.setText(org.openide.util.NbBundle.getMessage(ConnectDatabasePanel.class,
                        "ConnectDatabasePanel_rememberCredentials")); // NOI18N
        dsCustomizerArea.add(rememberPassword, java.awt.BorderLayout.SOUTH);

        // Giving the read-only text area the panel's background makes the license notice read like
        // a label rather than an input field.
        errorText.setBackground(getBackground());
        errorText.setColumns(20);
        errorText.setEditable(false);
        errorText.setLineWrap(true);
        errorText.setRows(5);
        errorText.setText(org.openide.util.NbBundle.getMessage(ConnectDatabasePanel.class,
                "TEXT_RemoteDatabasesRequireLicense")); // NOI18N
        errorText.setWrapStyleWord(true);
        licenseError.setViewportView(errorText);

        // With no border and both scrollbars turned off, this scroll pane shows the password
        // explanation as plain wrapped text.
        jScrollPane1.setBorder(null);
        jScrollPane1.setHorizontalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        jTextArea1.setBackground(getBackground());
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        jTextArea1.setText(org.openide.util.NbBundle.getMessage(ConnectDatabasePanel.class,
                "MSG_ConnectDatabase_PasswordMessage")); // NOI18N
        jTextArea1.setWrapStyleWord(true);
        jTextArea1.addHierarchyBoundsListener(new java.awt.event.HierarchyBoundsListener() {
            public void ancestorMoved(java.awt.event.HierarchyEvent evt) {
            }

            // Resizes are forwarded to jTextArea1AncestorResized, which does nothing.
            public void ancestorResized(java.awt.event.HierarchyEvent evt) {
                jTextArea1AncestorResized(evt);
            }
        });
        jScrollPane1.setViewportView(jTextArea1);

        encryptConnection
                .setText(org.openide.util.NbBundle.getMessage(ConnectDatabasePanel.class,
                        "BTN_ConnectDatabase_Encrypt")); // NOI18N

        // The password fields start disabled, matching the unticked encryption checkbox;
        // actionPerformed enables them.
        storePassword.setEnabled(false);

        checkPassword.setEnabled(false);

        labelCheckPassword
                .setText(org.openide.util.NbBundle.getMessage(ConnectDatabasePanel.class,
                        "BTN_ConnectDatabase_CheckPassword")); // NOI18N
        labelCheckPassword.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 5));

        javax.swing.GroupLayout passwordPanelLayout = new javax.swing.GroupLayout(passwordPanel);
        passwordPanel.setLayout(passwordPanelLayout);
        passwordPanelLayout.setHorizontalGroup(
            passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(passwordPanelLayout.createSequentialGroup()
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(labelCheckPassword, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(encryptConnection, javax.swing.GroupLayout.Alignment.TRAILING))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(storePassword, javax.swing.GroupLayout.PREFERRED_SIZE, 285, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(checkPassword, javax.swing.GroupLayout.PREFERRED_SIZE, 288, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
            .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE)
        );
        // linkSize gives both password fields one common width, so the differing preferred widths
        // (285 and 288) do not make them uneven.
        passwordPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {checkPassword, storePassword});

        passwordPanelLayout.setVerticalGroup(
            passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(passwordPanelLayout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 54, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(encryptConnection)
                    .addComponent(storePassword, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCheckPassword)
                    .addComponent(checkPassword, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(licenseError, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE)
                    .addComponent(passwordPanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(dsCustomizerArea, javax.swing.GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE))
                .addContainerGap())
        );
        // A fixed 26-pixel gap sits above the customizer area, and the customizer area and the
        // license notice stretch when the panel grows vertically.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(26, 26, 26)
                .addComponent(dsCustomizerArea, javax.swing.GroupLayout.DEFAULT_SIZE, 207, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(passwordPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(licenseError, javax.swing.GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * The generated resize handler is empty, so resizing changes nothing beyond normal layout.
	 */
	private void jTextArea1AncestorResized(java.awt.event.HierarchyEvent evt) {// GEN-FIRST:event_jTextArea1AncestorResized
        // nothing to do on resize
    }// GEN-LAST:event_jTextArea1AncestorResized

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JPasswordField checkPassword;
	/**
	 * The encryption toggle: it drives the enabled state of the password fields, and it is checked
	 * by checkValid and getPassword.
	 */
	private javax.swing.JCheckBox encryptConnection;
	private javax.swing.JTextArea errorText;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea jTextArea1;
	private javax.swing.JLabel labelCheckPassword;
	/**
	 * Hidden when a remote database license is present, and shown otherwise.
	 */
	private javax.swing.JScrollPane licenseError;
	private javax.swing.JPasswordField storePassword;
	private javax.swing.JPanel dsCustomizerArea;
    private javax.swing.JCheckBox rememberPassword;

    private javax.swing.JPanel passwordPanel;
    // End of variables declaration//GEN-END:variables
}
