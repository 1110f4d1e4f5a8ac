/* Stand-in for the absent security panels module (com.im.ijc.security.ui): only the members the IJC core module calls. */
package com.im.ijc.security.ui;

import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.commons.sharing.Roles;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.springframework.security.core.GrantedAuthority;

/**
 * Lists the users kept in a schema's user tables; when editable, adds a user with a password and
 * roles, removes the selected user, or makes the selected user change the password at the next
 * connection.
 */
public class UserPanel extends JPanel {

    private final IJCUserDetailsService service;
    private final DefaultListModel<String> users = new DefaultListModel<>();
    final JList<String> userList = new JList<>(users);
    final JTextField nameField = new JTextField(12);
    final JPasswordField passwordField = new JPasswordField(12);
    final List<JCheckBox> roleBoxes = new ArrayList<>();
    final JButton addButton = new JButton("Add");
    final JButton removeButton = new JButton("Remove");
    final JButton expireButton = new JButton("Expire password");

    public UserPanel(IJCUserDetailsService userDetailsService, boolean editable) {
        super(new BorderLayout());
        this.service = userDetailsService;
        add(new JScrollPane(userList), BorderLayout.CENTER);
        JPanel edit = new JPanel(new FlowLayout(FlowLayout.LEFT));
        edit.add(new JLabel("Name:"));
        edit.add(nameField);
        edit.add(new JLabel("Password:"));
        edit.add(passwordField);
        for (GrantedAuthority role : new GrantedAuthority[]{Roles.ADMIN, Roles.EDIT_SCHEMA, Roles.EDIT_DATA}) {
            JCheckBox cb = new JCheckBox(role.getAuthority());
            cb.putClientProperty(GrantedAuthority.class, role);
            roleBoxes.add(cb);
            edit.add(cb);
        }
        edit.add(addButton);
        edit.add(removeButton);
        edit.add(expireButton);
        add(edit, BorderLayout.SOUTH);
        addButton.addActionListener(e -> run(() -> {
            List<GrantedAuthority> roles = new ArrayList<>();
            for (JCheckBox cb : roleBoxes) {
                if (cb.isSelected()) {
                    roles.add((GrantedAuthority) cb.getClientProperty(GrantedAuthority.class));
                }
            }
            service.addUser(nameField.getText().trim(), new String(passwordField.getPassword()), roles);
            nameField.setText("");
            passwordField.setText("");
        }));
        removeButton.addActionListener(e -> {
            if (userList.getSelectedValue() != null) {
                run(() -> service.removeUser(userList.getSelectedValue()));
            }
        });
        expireButton.addActionListener(e -> {
            if (userList.getSelectedValue() != null) {
                run(() -> service.expirePassword(userList.getSelectedValue()));
            }
        });
        for (JButton b : new JButton[]{addButton, removeButton, expireButton}) {
            b.setEnabled(editable);
        }
        reload();
    }

    private void run(Runnable change) {
        try {
            change.run();
        } catch (RuntimeException ex) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(ex.getLocalizedMessage(), NotifyDescriptor.ERROR_MESSAGE));
        }
        reload();
    }

    private void reload() {
        users.clear();
        for (String name : service.getUserNames()) {
            users.addElement(name);
        }
    }
}
