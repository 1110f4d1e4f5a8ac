/*
 * A settings panel that shows a schema's stored connection properties and turns the user's edits
 * back into property changes. putPropertiesToUI loads a Properties set into the fields and check
 * boxes, and setConnections optionally fills a list of named connections. The caller then asks
 * getPropertiesToRewrite for keys to set and getPropertiesToClear for keys to delete, and applies
 * both to the original properties. Every user change to a control fires MODIFIED_PROPERTY so a
 * host dialog can react. Fields show a placeholder text when the connection is encrypted, and the
 * Oracle encryption controls appear only for Oracle data sources.
 */
package com.im.ijc.core.ui;

import com.google.common.annotations.VisibleForTesting;
import com.im.commons.db.DBType;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.sharing.Roles;
import com.im.commons.ui.MacUtil;
import com.im.df.api.SchemaType;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.security.AccessControls;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.NbBundle;

public class SchemaConnectionSettingsEditorPanel extends JPanel {

    private final static Logger LOG = Logger.getLogger(SchemaConnectionSettingsEditorPanel.class.getName());
    /**
     * Name of the property change fired on every edit; it is fired with null old and new values,
     * which PropertyChangeSupport always delivers because it suppresses events only for equal
     * non-null values.
     */
    public static final String MODIFIED_PROPERTY = "MODIFIED_PROPERTY";
    
    /**
     * A JDBC URL with this prefix makes the database-schema row visible, via isDBSchemaAware.
     */
    private static final String ORACLE_JDBC_DRIVER_START = "jdbc:oracle:";
    
    /**
     * May be null; every check treats null as "not encrypted", so fields then show real values and
     * can be edited.
     */
    private final SchemaProviderCookie.EncryptionSupport encryptionSupport;
    /**
     * The connection name selected when setConnections last got a non-empty list, or null;
     * getPropertiesToRewrite writes a new URL only when the combo selection differs from it.
     */
    private String defaultConnection;
    /**
     * The Properties last passed to putPropertiesToUI, kept so the connections combo handler can
     * resolve a connection name to a URL; it stays null until putPropertiesToUI runs.
     */
    private Properties connectionProperties;
    private final SchemaType schemaType;
    private final DFSchema schema;
    
    @VisibleForTesting
    enum EncryptionType {
        ENCRYPTION_RC4_128("RC4_128", NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "ENCRYPTION_RC4_128")),
        ENCRYPTION_3DES168("3DES168", NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "ENCRYPTION_3DES168")),
        ENCRYPTION_AES256("AES256", NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "ENCRYPTION_AES256"));
        private final String oracleType;
        private final String name;

        @VisibleForTesting
        static EncryptionType find(String name) {
            if (name != null) {
                for (EncryptionType et : values()) {
                    if (name.contains(et.oracleType)) {
                        return et;
                    }
                }
            }
            return EncryptionType.ENCRYPTION_RC4_128;
        }

        EncryptionType(String oracleType, String name) {
            this.oracleType = oracleType;
            this.name = name;
        }

        public String getOracleType() {
            return oracleType;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * initComponents must run first because every component field is null until it does; the
     * reconnect label is shown or hidden only after it exists.
     */
    public SchemaConnectionSettingsEditorPanel(SchemaProviderCookie.EncryptionSupport encryptionSupport, boolean showReconnectWarning, SchemaType schemaType, DFSchema schema) {
        this.encryptionSupport = encryptionSupport;
        this.schemaType = schemaType;
        this.schema = schema;
        initComponents();
        changesAfterReconnectLabel.setVisible(showReconnectWarning);
        MacUtil.setTransparent(this);
    }

    /**
     * connectionNames must not be null; an empty list hides the combo and its label, which makes
     * getSelectedConnection return null and keeps getPropertiesToRewrite from writing a connection
     * URL. The model is replaced before the selection is set so the selected name can be found in
     * the new items. defaultConnection is left unchanged when the list is empty.
     */
    public void setConnections(final List<String> connectionNames, final String selectedName) {
        connectionsCombo.setVisible(!connectionNames.isEmpty());
        connectionsLabel.setVisible(!connectionNames.isEmpty());
        if (!connectionNames.isEmpty()) {
            connectionsCombo.setModel(new DefaultComboBoxModel(connectionNames.toArray()));
            defaultConnection = selectedName;
            if (selectedName != null) {
                connectionsCombo.setSelectedItem(selectedName);
            }
        }
    }

    /**
     * Returns null whenever the combo is hidden, that is, when no connection names were supplied.
     */
    public String getSelectedConnection() {
        return connectionsCombo.isVisible() ? (String)connectionsCombo.getSelectedItem() : null;
    }
    
    /**
     * Loads every control from props and records props in connectionProperties. Check box
     * setSelected and setEnabled calls here reach the change listeners, so loading may already
     * fire MODIFIED_PROPERTY.
     */
    public void putPropertiesToUI(Properties props) {
        connectionProperties = props;
        // Localized placeholder shown instead of real values in the text fields while the
        // connection is encrypted.
        final String secretValue = NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class,"SchemaConnectionSettingsEditorPanel_secret");
        boolean isLocal = schemaType == SchemaType.LOCAL;
        boolean encrypted = encryptionSupport != null && encryptionSupport.isEncrypted();
        schemaTypeTF.setText(schemaType.getDisplayName());
        schemaIdTF.setText(props.getProperty("schema.id", ""));
        // Auto-connect counts as on whenever the key is present, whatever its value.
        autoConnectCB.setSelected(props.getProperty("schema.autoconnect") != null);
        // Only an admin may change the Oracle encryption settings; the flag is passed to
        // initEncryptionUI as its isEditable argument.
        boolean isAdmin = AccessControls.hasRole(schema, Roles.ADMIN);
        DataSourceFactory dsFactory = DataSourceFactory.findDataSourceFactory(props);
        boolean isOracle = dsFactory.getDBType() == DBType.ORACLE;
        initEncryptionUI(props, isAdmin, isOracle);
        // The database-schema row is shown only for Oracle JDBC URLs; for example
        // "jdbc:oracle:thin:..." shows it and "jdbc:derby:..." hides it.
        dbSchemaTF.setVisible(isDBSchemaAware(props.getProperty("database.url", "")));
        dbSchemaL.setVisible(isDBSchemaAware(props.getProperty("database.url", "")));
        fillTF(dbSchemaTF, props, "database.schema", secretValue);
        // The driver text comes from the data source factory rather than from a property, and is
        // masked like the other fields when encrypted.
        driverTF.setText(encrypted ? secretValue : dsFactory.getDriverClass());
        fillTF(urlTF, props, "database.url", secretValue);
        // Local URLs get backslashes turned into forward slashes, so a path like C:\db\x is shown
        // as C:/db/x; masked text is left alone.
        if (!encrypted && isLocal) {
            urlTF.setText(urlTF.getText().replace("\\","/"));
        }
        // Overrides the editability fillTF just set, so the URL can be edited only for non-local,
        // unencrypted schemas; this must stay after the fillTF call for urlTF.
        urlTF.setEditable(!isLocal &&  !encrypted);
        setLoginItems(props);
        // Database login check boxes are loaded only for remote schemas; for other types they keep
        // their initial state and setLoginItems hides them.
        if (schemaType == SchemaType.REMOTE) {
            boolean isUserName = props.getProperty("database.username") != null;
            processCheckBox(dbUsernameCB, isUserName);
            // Password remembering is shown as on only when the username is also stored, which
            // keeps the rule that a remembered password implies a remembered username.
            processCheckBox(dbPasswordCB, isUserName && props.getProperty("database.password") != null);
        } 
    }

    /**
     * Shows the encryption controls only when oracle is true and lets them be changed only when
     * isEditable is also true. The check box is selected when the stored client encryption mode is
     * exactly "REQUIRED". setSelected fires the check box handler, which enables the combo from
     * the selection alone, so the setEnabled that follows must come after it to restore the admin
     * restriction.
     */
    private void initEncryptionUI(Properties props, boolean isEditable, boolean oracle) {
        encryptConnectionCB.setVisible(oracle);
        encryptConnectionCB.setEnabled(oracle && isEditable);
        boolean encryptionSelected = oracle && props.getProperty("oracle.net.encryption_client", "").equals("REQUIRED");
        encryptConnectionCB.setSelected(encryptionSelected);
        encryptionTypeComboBox.setVisible(oracle);
        encryptionWarningL.setVisible(oracle);
        encryptionTypeComboBox.setEnabled(encryptionSelected && isEditable);
        // The combo is left at its current item when encryption is off; when on, an unrecognised
        // stored type shows as RC4_128.
        if (encryptionSelected) {
            String encription = props.getProperty("oracle.net.encryption_types_client");
            encryptionTypeComboBox.setSelectedItem(EncryptionType.find(encription));
        }
        boolean isUserAdmin = AccessControls.hasRole(schema, Roles.ADMIN);
        enableCrypting.setVisible(isUserAdmin);
    }

    /**
     * Fills tf from props[key], using an empty string when the key is absent, or with secretValue
     * when the connection is encrypted; in that case the field is also made read-only so the
     * placeholder can never be saved back as a real value.
     */
    private void fillTF(JTextField tf, Properties props, String key, String secretValue) {
        boolean encrypted = false;
        if (encryptionSupport != null) encrypted = encryptionSupport.isEncrypted();
        tf.setEditable(!encrypted);
        tf.setText(encrypted ? secretValue : props.getProperty(key, ""));
    }

    /**
     * Database login check boxes are visible only for remote schemas, while the IJC login boxes
     * are always loaded; the password box is on only when both ijc.username and ijc.password are
     * stored.
     */
    private void setLoginItems(Properties props) {
        dbUserL.setVisible(schemaType == SchemaType.REMOTE);
        dbUsernameCB.setVisible(schemaType == SchemaType.REMOTE);
        dbPasswordCB.setVisible(schemaType == SchemaType.REMOTE);
        boolean isUserName = props.getProperty("ijc.username") != null;
        processCheckBox(ijcUsernameCB, isUserName);
        processCheckBox(ijcPasswordCB, isUserName && props.getProperty("ijc.password") != null);
    }

    /**
     * Selected and enabled are tied: a box for a value that is not stored is unchecked and
     * disabled, so the user can only un-remember an existing value and never add one here.
     * getPropertiesToClear relies on this by acting only on enabled, unchecked boxes.
     */
    private static void processCheckBox(JCheckBox cb, boolean selectedAndEnabled) {
        cb.setSelected(selectedAndEnabled);
        cb.setEnabled(selectedAndEnabled);
    }
    
    /**
     * Returns only the keys whose values should be set, leaving the caller to merge them into
     * origProps. A text field contributes when it is visible, editable and its text differs from
     * the original; an absent original counts as different, so an empty field still yields an
     * empty value.
     */
    public Properties getPropertiesToRewrite(Properties origProps) {
        final Properties propsToRewrite = new Properties();
        if (dbSchemaTF.isVisible() && dbSchemaTF.isEditable()) {
            final String value = dbSchemaTF.getText();
            if (!value.equals(origProps.getProperty("database.schema"))) {
                propsToRewrite.setProperty("database.schema", value);
            }
        }
        if (driverTF.isVisible() && driverTF.isEditable()) {
            final String value = driverTF.getText();
            if (!value.equals(origProps.getProperty("database.driver"))) {
                propsToRewrite.setProperty("database.driver", value);
            }
        }
        if (urlTF.isVisible() && urlTF.isEditable()) {
            final String value = urlTF.getText();
            if (!value.equals(origProps.getProperty("database.url"))) {
                propsToRewrite.setProperty("database.url", value);
            }
        }
        // A changed connection choice replaces any URL written above, because it sets the same key
        // later. With no default connection, any visible selection is written.
        String selectedItem = (String)connectionsCombo.getSelectedItem();
        if (connectionsCombo.isVisible() && (defaultConnection == null || !defaultConnection.equals(selectedItem))) {
            String conValue = SelectConnectionPanel.getConnectionValue(origProps, selectedItem);
            propsToRewrite.setProperty("database.url", conValue);
        }
        // Writes the value "true"; clearing when unchecked is left to getPropertiesToClear.
        if (autoConnectCB.isEnabled() && autoConnectCB.isSelected()) {
            propsToRewrite.setProperty("schema.autoconnect", Boolean.TRUE.toString());
        }
        // The check box is enabled only for an Oracle source and an admin user. All four Oracle
        // client keys are written together, with the selected type in the "( TYPE )" form that
        // EncryptionType.find reads back, for example "( AES256 )", and a fixed checksum list.
        if (encryptConnectionCB.isEnabled() && encryptConnectionCB.isSelected()) {
            propsToRewrite.setProperty("oracle.net.encryption_client", "REQUIRED");
            propsToRewrite.setProperty("oracle.net.encryption_types_client", "( " + getSelectedEncryptionType() + " )");
            propsToRewrite.setProperty("oracle.net.crypto_checksum_client", "REQUIRED");
            propsToRewrite.setProperty("oracle.net.crypto_checksum_types_client", "( MD5, SHA1 )");
        }
        
        return propsToRewrite;
    }

    /**
     * The combo is built from all EncryptionType values, so it starts with the first constant
     * selected.
     */
    private String getSelectedEncryptionType() {
        return ((EncryptionType)encryptionTypeComboBox.getSelectedItem()).getOracleType();
    }
    
    /**
     * Returns the keys to delete from the stored properties; each comes from an enabled, unchecked
     * box, which by processCheckBox means a value that was stored and that the user turned off.
     */
    public List<String> getPropertiesToClear(Properties origProps) {
        final List<String> propsToRemove = new ArrayList<String>();
        if (autoConnectCB.isEnabled() && !autoConnectCB.isSelected()) {
            propsToRemove.add("schema.autoconnect");
        }
        if (ijcUsernameCB.isEnabled() && !ijcUsernameCB.isSelected()) {
            propsToRemove.add("ijc.username");
        }
        if (ijcPasswordCB.isEnabled() && !ijcPasswordCB.isSelected()) {
            propsToRemove.add("ijc.password");
        }
        // Unchecking encryption removes the same four keys getPropertiesToRewrite writes, so the
        // Oracle client settings are added or dropped as a set.
        if (encryptConnectionCB.isEnabled() && !encryptConnectionCB.isSelected()) {
            propsToRemove.add("oracle.net.encryption_client");
            propsToRemove.add("oracle.net.encryption_types_client");
            propsToRemove.add("oracle.net.crypto_checksum_client");
            propsToRemove.add("oracle.net.crypto_checksum_types_client");
        }
        // Database login keys are never removed when origProps marks the database as local.
        if (!isLocalDB(origProps)) {
            if (dbUsernameCB.isEnabled() && !dbUsernameCB.isSelected()) {
                propsToRemove.add("database.username");
            }
            if (dbPasswordCB.isEnabled() && !dbPasswordCB.isSelected()) {
                propsToRemove.add("database.password");
            }
        }
        return propsToRemove;
    }
        
    /**
     * Unchecking a username box also unchecks its password box, since a password is not kept
     * without its username.
     */
    private void rememberUsernameCBItemStateChanged(JCheckBox usernameCB, JCheckBox passwordCB) {
        if ((!usernameCB.isSelected()) && passwordCB.isSelected()) {
            passwordCB.setSelected(false);
        }
    }

    /**
     * Checking a password box also checks its username box, keeping the same rule from the other
     * side.
     */
    private void rememberPasswordCBItemStateChanged(JCheckBox usernameCB, JCheckBox passwordCB) {
        if (passwordCB.isSelected() && (!usernameCB.isSelected())) {
            usernameCB.setSelected(true);
        }
    }

     /**
      * Package-private so it can be called directly; the match is case-sensitive, so
      * "JDBC:ORACLE:" returns false.
      */
     boolean isDBSchemaAware(String jdbcUrl){
         return jdbcUrl.startsWith(ORACLE_JDBC_DRIVER_START);
     }
    
     /**
      * True only when database.local is "true" in any letter case; absent or any other value gives
      * false.
      */
     private static boolean isLocalDB(Properties props){
         String isLocalDB = props.getProperty("database.local");
         return isLocalDB!= null && isLocalDB.equalsIgnoreCase(Boolean.TRUE.toString());
    }
     
    /**
     * Called by every control handler below; listeners get null old and new values and must
     * re-read the panel state themselves.
     */
    private void fireModified() {
        firePropertyChange(MODIFIED_PROPERTY, null, null);
    }

    @VisibleForTesting JCheckBox getEncryptConnectionCB() {
        return encryptConnectionCB;
    }
    
    @VisibleForTesting JComboBox getEncryptionTypeComboBox() {
        return encryptionTypeComboBox;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {

        // Components are created before any listener is added, and the encryption combo is filled
        // with every EncryptionType value.
        jSplitPane1 = new JSplitPane();
        schemaTypeLabel = new JLabel();
        schemaTypeTF = new JTextField();
        schemaIdL = new JLabel();
        schemaIdTF = new JTextField();
        connectionsLabel = new JLabel();
        connectionsCombo = new JComboBox();
        driverL = new JLabel();
        driverTF = new JTextField();
        urlL = new JLabel();
        urlTF = new JTextField();
        dbSchemaL = new JLabel();
        dbSchemaTF = new JTextField();
        autoConnectCB = new JCheckBox();
        dbUserL = new JLabel();
        dbUsernameCB = new JCheckBox();
        dbPasswordCB = new JCheckBox();
        ijcUserL = new JLabel();
        ijcUsernameCB = new JCheckBox();
        ijcPasswordCB = new JCheckBox();
        changesAfterReconnectLabel = new JLabel();
        encryptConnectionCB = new JCheckBox();
        encryptionTypeComboBox = new JComboBox<EncryptionType>(EncryptionType.values());
        encryptionWarningL = new JLabel();
        enableCrypting = new JCheckBox();

        schemaTypeLabel.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.LBL1_localDB")); // NOI18N

        schemaTypeTF.setEditable(false);

        schemaIdL.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.LBL_schemaID")); // NOI18N

        schemaIdTF.setEditable(false);

        connectionsLabel.setLabelFor(connectionsCombo);
        connectionsLabel.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.connectionsLabel.text")); // NOI18N

        connectionsCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                connectionsComboActionPerformed(evt);
            }
        });

        driverL.setLabelFor(driverTF);
        driverL.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.LBL_driver")); // NOI18N

        driverTF.setEditable(false);

        urlL.setLabelFor(urlTF);
        urlL.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.LBL_url")); // NOI18N

        urlTF.setEditable(false);

        dbSchemaL.setLabelFor(dbSchemaTF);
        dbSchemaL.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.dbSchemaL.text")); // NOI18N

        dbSchemaTF.setEditable(false);

        autoConnectCB.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.autoConnectCB.text")); // NOI18N
        autoConnectCB.setBorder(null);
        autoConnectCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                autoConnectCBActionPerformed(evt);
            }
        });

        dbUserL.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.LBL_dbLogin")); // NOI18N

        // Username and password boxes start checked; putPropertiesToUI later sets them from the
        // loaded properties through processCheckBox.
        dbUsernameCB.setSelected(true);
        dbUsernameCB.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.LBL_rememberUsername")); // NOI18N
        dbUsernameCB.setBorder(null);
        dbUsernameCB.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                dbUsernameCBStateChanged(evt);
            }
        });

        dbPasswordCB.setSelected(true);
        dbPasswordCB.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.LBL_rememberPassword")); // NOI18N
        dbPasswordCB.setBorder(null);
        dbPasswordCB.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                dbPasswordCBStateChanged(evt);
            }
        });

        ijcUserL.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.LBL_ijcLogin")); // NOI18N

        ijcUsernameCB.setSelected(true);
        ijcUsernameCB.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.LBL_rememberUsername")); // NOI18N
        ijcUsernameCB.setBorder(null);
        ijcUsernameCB.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                ijcUsernameCBStateChanged(evt);
            }
        });

        ijcPasswordCB.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.LBL_rememberPassword")); // NOI18N
        ijcPasswordCB.setBorder(null);
        ijcPasswordCB.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                ijcPasswordCBStateChanged(evt);
            }
        });

        changesAfterReconnectLabel.setFont(new Font("Tahoma", 2, 11));
        changesAfterReconnectLabel.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.changesAfterReconnectLabel.text")); // NOI18N

        encryptConnectionCB.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.encryptConnectionCB.text")); // NOI18N
        encryptConnectionCB.setBorder(null);
        encryptConnectionCB.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                encryptConnectionCBStateChanged(evt);
            }
        });

        encryptionTypeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                encryptionTypeComboBoxItemStateChanged(evt);
            }
        });

        encryptionWarningL.setFont(new Font("Tahoma", 2, 11));
        encryptionWarningL.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "LBL_encryption")); // NOI18N

        // Starts checked and disabled, so the user cannot change it; initEncryptionUI only
        // controls whether it is visible, showing it to admins.
        enableCrypting.setSelected(true);
        enableCrypting.setText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.enableCrypting.text")); // NOI18N
        enableCrypting.setToolTipText(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.enableCrypting.toolTipText")); // NOI18N
        enableCrypting.setBorder(null);
        enableCrypting.setEnabled(false);

        // Two label columns and a wide field column; the field column and the reconnect label
        // stretch horizontally while the labels keep their size.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(changesAfterReconnectLabel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 475, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                                .addComponent(schemaIdL, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(driverL, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(urlL, Alignment.LEADING))
                            .addComponent(schemaTypeLabel)
                            .addComponent(connectionsLabel)
                            .addComponent(dbSchemaL)
                            .addComponent(dbUserL)
                            .addComponent(ijcUserL))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(connectionsCombo, 0, 408, Short.MAX_VALUE)
                            .addComponent(driverTF, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE)
                            .addComponent(urlTF, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE)
                            .addComponent(schemaIdTF, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE)
                            .addComponent(schemaTypeTF, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE)
                            .addComponent(dbSchemaTF, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(encryptConnectionCB)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(encryptionTypeComboBox, 0, 293, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(encryptionWarningL)
                                    .addComponent(ijcUsernameCB)
                                    .addComponent(dbUsernameCB)
                                    .addComponent(dbPasswordCB)
                                    .addComponent(ijcPasswordCB)
                                    .addComponent(autoConnectCB)
                                    .addComponent(enableCrypting))
                                .addGap(0, 140, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        // Rows run top to bottom in the same order as the fields; the flexible gap above the
        // reconnect label absorbs extra height so that label stays at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(schemaTypeLabel)
                    .addComponent(schemaTypeTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(schemaIdL)
                    .addComponent(schemaIdTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(connectionsLabel)
                    .addComponent(connectionsCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(driverL)
                    .addComponent(driverTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(urlL)
                    .addComponent(urlTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(dbSchemaL)
                    .addComponent(dbSchemaTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(autoConnectCB)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.CENTER)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(dbUsernameCB)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(dbPasswordCB))
                    .addComponent(dbUserL))
                .addGap(11, 11, 11)
                .addGroup(layout.createParallelGroup(Alignment.CENTER)
                    .addComponent(ijcUserL)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(ijcUsernameCB)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(ijcPasswordCB)))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(encryptConnectionCB)
                    .addComponent(encryptionTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(encryptionWarningL)
                .addGap(18, 18, 18)
                .addComponent(enableCrypting)
                .addPreferredGap(ComponentPlacement.RELATED, 65, Short.MAX_VALUE)
                .addComponent(changesAfterReconnectLabel)
                .addContainerGap())
        );

        encryptionWarningL.getAccessibleContext().setAccessibleName(NbBundle.getMessage(SchemaConnectionSettingsEditorPanel.class, "SchemaConnectionSettingsEditorPanel.encryptionWarningL.AccessibleContext.accessibleName")); // NOI18N
    }

    /**
     * Shows the URL resolved for the new selection from the properties last loaded by
     * putPropertiesToUI; the combo itself is not editable text, so this only mirrors the choice
     * until getPropertiesToRewrite writes it.
     */
    private void connectionsComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event_connectionsComboActionPerformed
        urlTF.setText(SelectConnectionPanel.getConnectionValue(connectionProperties, (String)connectionsCombo.getSelectedItem()));
        fireModified();
    }//GEN-LAST:event_connectionsComboActionPerformed

    /**
     * Each login box handler first applies the username-password rule, which may toggle the
     * partner box and so fire that box's handler too, then reports the edit.
     */
    private void dbUsernameCBStateChanged(ChangeEvent evt) {//GEN-FIRST:event_dbUsernameCBStateChanged
        rememberUsernameCBItemStateChanged(dbUsernameCB, dbPasswordCB);
        fireModified();
    }//GEN-LAST:event_dbUsernameCBStateChanged

    private void dbPasswordCBStateChanged(ChangeEvent evt) {//GEN-FIRST:event_dbPasswordCBStateChanged
        rememberPasswordCBItemStateChanged(dbUsernameCB, dbPasswordCB);
        fireModified();
    }//GEN-LAST:event_dbPasswordCBStateChanged

    private void ijcUsernameCBStateChanged(ChangeEvent evt) {//GEN-FIRST:event_ijcUsernameCBStateChanged
        rememberUsernameCBItemStateChanged(ijcUsernameCB, ijcPasswordCB);
        fireModified();
    }//GEN-LAST:event_ijcUsernameCBStateChanged

    private void ijcPasswordCBStateChanged(ChangeEvent evt) {//GEN-FIRST:event_ijcPasswordCBStateChanged
        rememberPasswordCBItemStateChanged(ijcUsernameCB, ijcPasswordCB);
        fireModified();
    }//GEN-LAST:event_ijcPasswordCBStateChanged

    private void autoConnectCBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_autoConnectCBActionPerformed
        fireModified();
    }//GEN-LAST:event_autoConnectCBActionPerformed

    /**
     * Enables the type combo from the check box alone; for non-admins the check box is disabled,
     * and initEncryptionUI resets the combo's enabled state after loading.
     */
    private void encryptConnectionCBStateChanged(ChangeEvent evt) {//GEN-FIRST:event_encryptConnectionCBStateChanged
        fireModified();
        encryptionTypeComboBox.setEnabled(encryptConnectionCB.isSelected());
    }//GEN-LAST:event_encryptConnectionCBStateChanged

    /**
     * A selection change sends a DESELECTED and a SELECTED event; reacting only to SELECTED
     * reports each change once.
     */
    private void encryptionTypeComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_encryptionTypeComboBoxItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            fireModified();
        }
    }//GEN-LAST:event_encryptionTypeComboBoxItemStateChanged

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox autoConnectCB;
    private JLabel changesAfterReconnectLabel;
    private JComboBox connectionsCombo;
    private JLabel connectionsLabel;
    private JCheckBox dbPasswordCB;
    private JLabel dbSchemaL;
    private JTextField dbSchemaTF;
    private JLabel dbUserL;
    private JCheckBox dbUsernameCB;
    private JLabel driverL;
    private JTextField driverTF;
    private JCheckBox enableCrypting;
    /**
     * Visible only for Oracle sources and enabled only when the user is also an admin; its enabled
     * state decides whether the encryption keys are written or cleared.
     */
    private JCheckBox encryptConnectionCB;
    /**
     * Holds EncryptionType items, which getSelectedEncryptionType casts back to read the Oracle
     * token.
     */
    private JComboBox encryptionTypeComboBox;
    private JLabel encryptionWarningL;
    private JCheckBox ijcPasswordCB;
    private JLabel ijcUserL;
    private JCheckBox ijcUsernameCB;
    private JSplitPane jSplitPane1;
    private JLabel schemaIdL;
    private JTextField schemaIdTF;
    private JLabel schemaTypeLabel;
    private JTextField schemaTypeTF;
    private JLabel urlL;
    private JTextField urlTF;
    // End of variables declaration//GEN-END:variables
  
}
