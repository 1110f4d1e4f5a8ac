/* Stand-in for the absent security panels module (com.im.ijc.security.ui): only the members the IJC core module calls. */
package com.im.ijc.security.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Asks for the current password and a new one typed twice. The given OK button is enabled only
 * while the new password is not empty and both copies match.
 */
public class ConfirmUpdatePasswordPanel extends JPanel {

    private final JButton okButton;
    private final JPasswordField oldPassword = new JPasswordField(20);
    private final JPasswordField newPassword = new JPasswordField(20);
    private final JPasswordField confirmPassword = new JPasswordField(20);
    private final JLabel message = new JLabel(" ");

    public ConfirmUpdatePasswordPanel(JButton okButton) {
        super(new GridBagLayout());
        this.okButton = okButton;
        addRow(0, "Current password:", oldPassword);
        addRow(1, "New password:", newPassword);
        addRow(2, "Confirm new password:", confirmPassword);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 4, 4, 4);
        add(message, c);
        DocumentListener dl = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update();
            }
        };
        newPassword.getDocument().addDocumentListener(dl);
        confirmPassword.getDocument().addDocumentListener(dl);
        update();
    }

    private void addRow(int row, String label, JPasswordField field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 4, 4, 4);
        JLabel l = new JLabel(label);
        l.setLabelFor(field);
        add(l, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(field, c);
    }

    private void update() {
        char[] p1 = newPassword.getPassword();
        char[] p2 = confirmPassword.getPassword();
        boolean valid = p1.length > 0 && Arrays.equals(p1, p2);
        Arrays.fill(p1, '\0');
        Arrays.fill(p2, '\0');
        message.setText(valid || confirmPassword.getDocument().getLength() == 0 ? " " : "The new passwords do not match.");
        if (okButton != null) {
            okButton.setEnabled(valid);
        }
    }

    public String getOldPassword() {
        return new String(oldPassword.getPassword());
    }

    public String getNewPassword() {
        return new String(newPassword.getPassword());
    }
}
