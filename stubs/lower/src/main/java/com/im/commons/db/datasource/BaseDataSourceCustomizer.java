/* Stand-in for the absent commons library: the form editing a JDBC data source's URL, login and database schema. */
package com.im.commons.db.datasource;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.beans.DocumentAdapter;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class BaseDataSourceCustomizer extends JPanel implements DFCustomizer {

    private final JTextField urlTF = new JTextField(30);
    private final JTextField usernameTF = new JTextField(30);
    private final JPasswordField passwordTF = new JPasswordField(30);
    private final JTextField schemaTF = new JTextField(30);
    private BaseDataSource dataSource;
    private boolean modified;
    private boolean valid;
    private String errorMessage;

    public BaseDataSourceCustomizer() {
        super(new GridBagLayout());
        row(0, "JDBC URL:", urlTF);
        row(1, "User name:", usernameTF);
        row(2, "Password:", passwordTF);
        row(3, "Database schema:", schemaTF);
        DocumentAdapter l = new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                modified = true;
                check();
            }
        };
        for (JTextField f : new JTextField[]{urlTF, usernameTF, passwordTF, schemaTF}) {
            f.getDocument().addDocumentListener(l);
        }
    }

    private void row(int y, String label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = y;
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(field, c);
    }

    @Override
    public void setObject(Object bean) {
        dataSource = (BaseDataSource) bean;
        urlTF.setText(nullToEmpty(dataSource.getUrl()));
        usernameTF.setText(nullToEmpty(dataSource.getUsername()));
        passwordTF.setText(nullToEmpty(dataSource.getPassword()));
        schemaTF.setText(nullToEmpty(dataSource.getSchema()));
        modified = false;
        check();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String orNull(String s) {
        return s.trim().isEmpty() ? null : s.trim();
    }

    private void check() {
        boolean oldValid = valid;
        String oldMsg = errorMessage;
        String url = urlTF.getText().trim();
        valid = url.startsWith("jdbc:");
        errorMessage = valid ? null : "Enter a JDBC URL (jdbc:...)";
        firePropertyChange("dataValid", oldValid, valid);
        firePropertyChange("errorMessage", oldMsg, errorMessage);
    }

    @Override
    public boolean isDataValid() {
        return valid;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void applyChanges() {
        dataSource.setConnectionDetails(urlTF.getText().trim(), orNull(usernameTF.getText()),
                new String(passwordTF.getPassword()), orNull(schemaTF.getText()));
        modified = false;
    }

    @Override
    public void applyChanges(DFEnvironmentRW env) {
        applyChanges();
    }

    @Override
    public void cancelChanges() {
        setObject(dataSource);
    }

    @Override
    public DFLockable getLockable() {
        return null;
    }
}
