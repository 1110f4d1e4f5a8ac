/*
 * Wizard panel that loads schema connection settings from a URL and checks them before the wizard
 * moves on. The NetBeans wizard calls prepareValidation on the event thread to copy the form
 * fields into instance fields. It then calls validate off that thread, which fetches and parses
 * the configuration, builds a BaseDataSource through DataSourceFactory and tries a connection; on
 * success it keeps the properties and the data source. storeSettings later hands these, together
 * with the remember choice, to the WizardDescriptor. isValid only checks that the URL text parses,
 * and every edit of the URL field fires a change so the wizard checks it again.
 */
package com.im.ijc.core.wizards.schema;

import com.im.commons.db.DBType;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.ijcs.api.util.CryptoUtils;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.awt.Mnemonics;
import org.openide.util.ChangeSupport;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * First step of the wizard that connects a schema through a configuration published at a URL. The
 * configuration holds schema connection properties (the same keys as a schema connection file,
 * in XML or plain properties format): the database connection and, optionally, the id of the
 * schema to preselect. The user may give the database user name and password when the
 * configuration has none. Validation reads the configuration and tests the connection.
 */
public final class ConnectionUrlStep implements WizardDescriptor.AsynchronousValidatingPanel<WizardDescriptor>, WizardProperties {

    /**
     * Holds the wizard's listeners; each fire makes the wizard call isValid again.
     */
    private final ChangeSupport changeSupport = new ChangeSupport(this);
    /**
     * Created lazily by getComponent. prepareValidation, validate and storeSettings read it, so
     * getComponent must come first; isValid returns false until then.
     */
    private UrlPanel panel;
    /** Read from the panel in prepareValidation, used by validate off the event thread. */
    private String url;
    /**
     * Trimmed user name; when it is empty, the login in the configuration is kept.
     */
    private String username;
    private String password;
    /** Results of the last successful validation. */
    private Properties properties;
    /**
     * Null until a validation succeeds, and reset at the start of every validation, so a failed
     * run never leaves an older data source for storeSettings.
     */
    private BaseDataSource dataSource;

    @Override
    public Component getComponent() {
        if (panel == null) {
            panel = new UrlPanel();
            panel.setName(NbBundle.getMessage(ConnectionUrlStep.class, "TITLE_ConnectionUrl")); // NOI18N
        }
        return panel;
    }

    @Override
    public HelpCtx getHelp() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
    }

    @Override
    public void storeSettings(WizardDescriptor settings) {
        // Nothing is stored unless the last validation succeeded. PROP_INITIAL_PROPERTIES receives
        // the same Properties object that validate filled, including any login the user typed.
        if (dataSource != null && panel != null) {
            settings.putProperty(PROP_DATA_SOURCE, dataSource);
            settings.putProperty(PROP_INITIAL_PROPERTIES, properties);
            settings.putProperty(PROP_REMEMBER_NAMEPASS, panel.rememberCB.isSelected());
        }
    }

    @Override
    public boolean isValid() {
        if (panel == null) {
            return false;
        }
        try {
            // Only the syntax is checked, with no network access. Text with a known protocol
            // prefix passes even if nothing answers there, and text without any protocol fails.
            new URL(panel.urlTF.getText().trim());
            return true;
        } catch (MalformedURLException ex) {
            return false;
        }
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        changeSupport.addChangeListener(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        changeSupport.removeChangeListener(l);
    }

    @Override
    public void prepareValidation() {
        url = panel.urlTF.getText().trim();
        username = panel.usernameTF.getText().trim();
        // The password is not trimmed, unlike the URL and the user name, so leading and trailing
        // spaces in it are kept.
        password = new String(panel.passwordTF.getPassword());
    }

    /**
     * Reads the configuration from the URL, creates the data source it describes and tests the
     * connection (not for embedded databases). Runs outside the event thread.
     */
    @Override
    public void validate() throws WizardValidationException {
        dataSource = null;
        Properties props = new Properties();
        // openStream uses the handler of the URL's protocol, so local files are read the same way
        // as remote ones. The whole body is read into memory because it is first decoded as text
        // to pick the format and then parsed from the bytes.
        try (InputStream in = new URL(url).openStream()) {
            byte[] data = in.readAllBytes();
            String text = new String(data, StandardCharsets.UTF_8).trim();
            // A body whose first non-blank character is '<' is loaded as the XML properties
            // format; anything else is read as UTF-8 key=value lines.
            if (text.startsWith("<")) { // NOI18N
                props.loadFromXML(new ByteArrayInputStream(data));
            } else {
                props.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
            }
            // Runs on the loaded configuration before the login override below, so a login typed
            // in the form is set after it.
            CryptoUtils.decryptProperties(props);
        } catch (IOException | RuntimeException ex) {
            throw new WizardValidationException(panel.urlTF, "Cannot read the configuration", // NOI18N
                    NbBundle.getMessage(ConnectionUrlStep.class, "MSG_CannotReadConfiguration", url, ex.getLocalizedMessage())); // NOI18N
        }
        // The typed password is used only together with a typed user name. A password with an
        // empty user name is ignored, and an empty password with a user name sets an empty
        // database.password.
        if (!username.isEmpty()) {
            props.setProperty("database.username", username); // NOI18N
            props.setProperty("database.password", password); // NOI18N
        }
        // Without database.url the factory lookup is skipped. Both that case and a configuration
        // no factory accepts leave factory null and fail here.
        DataSourceFactory factory = props.getProperty("database.url") == null ? null : DataSourceFactory.findDataSourceFactory(props); // NOI18N
        if (factory == null) {
            throw new WizardValidationException(panel.urlTF, "No database connection in the configuration", // NOI18N
                    NbBundle.getMessage(ConnectionUrlStep.class, "MSG_NoDatabaseInConfiguration", url)); // NOI18N
        }
        BaseDataSource ds = factory.createDataSource(props);
        // Derby databases get no connection test. Every other type must open a connection, and SQL
        // or argument failures are reported on the URL field.
        if (ds.getDbType() != DBType.DERBY) {
            try {
                ds.canGetConnectionReportingException();
            } catch (SQLException | IllegalArgumentException ex) {
                // The wrapped cause's message is shown when there is a cause; otherwise the
                // exception's own message is shown.
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                throw new WizardValidationException(panel.urlTF, NbBundle.getMessage(
                        ConnectionUrlStep.class, "MSG_ConnectionFailed"), cause.getLocalizedMessage()); // NOI18N
            }
        }
        // The results are assigned only after every check has passed.
        properties = props;
        dataSource = ds;
    }

    /**
     * The form: configuration URL and the optional database login.
     */
    private final class UrlPanel extends JPanel implements DocumentListener {

        private final JLabel urlL = new JLabel();
        private final JTextField urlTF = new JTextField();
        private final JLabel hintL = new JLabel();
        private final JLabel usernameL = new JLabel();
        private final JTextField usernameTF = new JTextField();
        private final JLabel passwordL = new JLabel();
        private final JPasswordField passwordTF = new JPasswordField();
        private final JCheckBox rememberCB = new JCheckBox();

        UrlPanel() {
            urlL.setLabelFor(urlTF);
            Mnemonics.setLocalizedText(urlL, NbBundle.getMessage(ConnectionUrlStep.class, "ConnectionUrlStep.urlL.text")); // NOI18N
            hintL.setText(NbBundle.getMessage(ConnectionUrlStep.class, "ConnectionUrlStep.hintL.text")); // NOI18N
            usernameL.setLabelFor(usernameTF);
            Mnemonics.setLocalizedText(usernameL, NbBundle.getMessage(ConnectionUrlStep.class, "ConnectionUrlStep.usernameL.text")); // NOI18N
            passwordL.setLabelFor(passwordTF);
            Mnemonics.setLocalizedText(passwordL, NbBundle.getMessage(ConnectionUrlStep.class, "ConnectionUrlStep.passwordL.text")); // NOI18N
            Mnemonics.setLocalizedText(rememberCB, NbBundle.getMessage(ConnectionUrlStep.class, "ConnectionUrlStep.rememberCB.text")); // NOI18N
            // Only the URL field is listened to, since isValid depends on nothing else; edits of
            // the login fields fire no change.
            urlTF.getDocument().addDocumentListener(this);

            // Labels form one column and fields a second. The three text fields share a preferred
            // width of 360 and can grow, while the hint and the check box sit in the field column
            // without labels.
            GroupLayout layout = new GroupLayout(this);
            setLayout(layout);
            layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(urlL)
                        .addComponent(usernameL)
                        .addComponent(passwordL))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(urlTF, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                        .addComponent(hintL)
                        .addComponent(usernameTF, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                        .addComponent(passwordTF, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                        .addComponent(rememberCB)))
            );
            // Rows are baseline-aligned label and field pairs, with an 18-pixel gap separating the
            // URL and its hint from the optional login below.
            layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(urlL)
                        .addComponent(urlTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(hintL)
                    .addGap(18, 18, 18)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(usernameL)
                        .addComponent(usernameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(passwordL)
                        .addComponent(passwordTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(rememberCB)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
        }

        /**
         * Every kind of edit, including attribute-only changes, fires a change so the wizard runs
         * isValid again.
         */
        @Override
        public void insertUpdate(DocumentEvent e) {
            changeSupport.fireChange();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            changeSupport.fireChange();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            changeSupport.fireChange();
        }
    }
}
