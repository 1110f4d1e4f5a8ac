/*
 * Builds a label, a password field and a remember check box in initComponents, which the
 * constructor runs before the package-level getters can be used; the owner reads the typed
 * password and the check box state through those getters.
 */
package com.im.ijc.core.api.util;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Asks for the password that decrypts an encrypted schema connection file, with a check box to
 * store the password so that it is not asked again.
 */
class SchemaPasswordPanel extends JPanel {

    SchemaPasswordPanel() {
        initComponents();
    }

    String getPassword() {
        // Each call builds a new String from the field's character array; an empty field gives "".
        return new String(passwordField.getPassword());
    }

    boolean getRemember() {
        // Returns only the selected state; the panel stores nothing itself.
        return rememberCB.isSelected();
    }

    private void initComponents() {
        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        rememberCB = new JCheckBox();

        // Linking the label means its mnemonic moves the focus into the password field.
        passwordLabel.setLabelFor(passwordField);
        Mnemonics.setLocalizedText(passwordLabel, NbBundle.getMessage(SchemaPasswordPanel.class, "SchemaPasswordPanel.passwordLabel.text")); // NOI18N
        passwordField.setColumns(20);
        Mnemonics.setLocalizedText(rememberCB, NbBundle.getMessage(SchemaPasswordPanel.class, "SchemaPasswordPanel.rememberCB.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Horizontally, the label and field share one row, with the field starting at 200 pixels
        // and taking all extra width; the check box sits below, on the same left edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(passwordLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(passwordField, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
                    .addComponent(rememberCB))
                .addContainerGap())
        );
        // Vertically, the label and field line up on their text baseline and the field keeps its
        // preferred height; the trailing gap takes any extra height, so the controls stay at the
        // top.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel)
                    .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rememberCB)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * These are assigned only in initComponents, so the getters throw NullPointerException if they
     * are called before it has run.
     */
    private JPasswordField passwordField;
    private JLabel passwordLabel;
    private JCheckBox rememberCB;
}
