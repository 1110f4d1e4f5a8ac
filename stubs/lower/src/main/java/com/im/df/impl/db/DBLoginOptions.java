/* Part of the working replacement of the absent data framework (com.im.df) over JDBC: the login (user name,
   password) the first state of a server schema asks for when its connection file holds no password. */
package com.im.df.impl.db;

import com.im.commons.ui.beans.DocumentAdapter;
import java.awt.GridLayout;
import java.util.Properties;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public final class DBLoginOptions {

    private String username;
    private String password = "";

    DBLoginOptions(String username) {
        this.username = username == null ? "" : username;
    }

    /** The login to ask for: for a server schema whose connection properties hold no password; else null. */
    static DBLoginOptions askedFor(Properties props) {
        return Boolean.parseBoolean(props.getProperty("database.local")) || props.getProperty("database.password") != null
                ? null : new DBLoginOptions(props.getProperty("database.username"));
    }

    /** Puts the login into the connection properties. */
    void applyTo(Properties props) {
        props.setProperty("database.username", username);
        props.setProperty("database.password", password);
    }

    /** The plain form of the login: what the user types goes straight into the options. */
    public static final class Customizer extends JPanel implements java.beans.Customizer {

        private final JTextField usernameTF = new JTextField(20);
        private final JPasswordField passwordTF = new JPasswordField(20);

        public Customizer() {
            super(new GridLayout(2, 2, 4, 4));
            add(new JLabel("User name:"));
            add(usernameTF);
            add(new JLabel("Password:"));
            add(passwordTF);
        }

        @Override
        public void setObject(Object bean) {
            DBLoginOptions options = (DBLoginOptions) bean;
            usernameTF.setText(options.username);
            passwordTF.setText(options.password);
            DocumentAdapter l = new DocumentAdapter() {
                @Override
                public void change(DocumentEvent e) {
                    options.username = usernameTF.getText().trim();
                    options.password = new String(passwordTF.getPassword());
                }
            };
            usernameTF.getDocument().addDocumentListener(l);
            passwordTF.getDocument().addDocumentListener(l);
        }
    }
}
