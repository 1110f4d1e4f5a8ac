/*
 * Provides the Swing form of the schema settings step: schema name, auto-connect checkbox and the
 * name of the JChem property table, with a button that checks whether that table exists. Edits in
 * either text field fire property changes named schemaName, tableName or jchemTableExists with
 * null old and new values, which Component.firePropertyChange still delivers, so listeners must
 * re-read the getters. check validates the entries in a fixed order, and the verify button needs
 * setDataSource to have been called first.
 */
package com.im.ijc.core.wizards.schema;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.ui.beans.DocumentAdapter;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;

import org.openide.WizardValidationException;
import org.openide.util.NbBundle;

class SchemaSettingsPanel extends javax.swing.JPanel {

    private static final Logger LOG = Logger.getLogger(SchemaSettingsPanel.class.getName());
    /**
     * Fired when the existence flag may have changed, both after verification and whenever the
     * table name is edited.
     */
    private static final String PROP_TABLE_EXISTS = "jchemTableExists";
    private static final String PROP_TABLE_NAME = "tableName";
    private static final String PROP_SCHEMA_NAME = "schemaName";
    /**
     * The whole text matches when it contains at least one of slash, newline, carriage return,
     * tab, form feed, backtick, ?, *, backslash, <, >, |, double quote, single quote, colon or
     * semicolon; for example my:schema is rejected, my schema is not.
     */
    private static final String ILLEGAL_CHARACTERS = "^(.*)([\\/\\n\\r\\t\\f\\`\\?\\*\\\\<>|\\\"\\'\\:\\;]+)(.*)$";

    private BaseDataSource dataSource;
    /**
     * True only after a successful verify; any edit of the table name resets it to false until
     * verify runs again.
     */
    private boolean jchemTableExists;

    private JButton btJChemPropsVerify;
    private JCheckBox cbIjcSchemaAutoConnect;
    private JTextArea infoTA;
    private JPanel jchemSettings;
    private JLabel lblIjcSchemaName;
    private JLabel lblJChemPropsTableName;
    private JLabel lblJChemPropsTableStatus;
    private JTextField txtIjcSchemaName;
    private JTextField txtJChemPropsTableName;

    /**
     * isProject hides the verify button, since project-local Derby schemas never query for the
     * table.
     */
    public SchemaSettingsPanel(boolean isProject) {
        initComponents();
        DocumentAdapter docListener = new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                // One listener serves both fields, telling them apart by document identity; a
                // table-name edit also clears the status label and the existence flag.
                if (e.getDocument() == txtJChemPropsTableName.getDocument()) {
                    jchemTableExists = false;
                    lblJChemPropsTableStatus.setText(" ");
                    firePropertyChange(PROP_TABLE_EXISTS, null, null);
                    firePropertyChange(PROP_TABLE_NAME, null, null);
                } else {
                    firePropertyChange(PROP_SCHEMA_NAME, null, null);
                }
            }
        };
        txtJChemPropsTableName.getDocument().addDocumentListener(docListener);
        txtIjcSchemaName.getDocument().addDocumentListener(docListener);
        lblJChemPropsTableStatus.setText(" ");
        if (isProject) {
            btJChemPropsVerify.setVisible(false);
        }
    }

    public void setDataSource(BaseDataSource src) {
        this.dataSource = src;
    }

    /**
     * Checks run in order and the first failure is thrown: empty (after trim) schema name, illegal
     * characters in the untrimmed name, then empty table name.
     */
    public void check() throws WizardValidationException {
        if (txtIjcSchemaName.getText().trim().length() == 0) {
            throw new WizardValidationException(txtIjcSchemaName,
                    "Empty schema name",
                    NbBundle.getMessage(SchemaSettingsPanel.class, "ERR_SchemaSettingsPanel_EmptySchemaName"));
        } else if (txtIjcSchemaName.getText().matches(ILLEGAL_CHARACTERS)) {
            throw new WizardValidationException(txtIjcSchemaName,
                    "Invalid schema name",
                    NbBundle.getMessage(SchemaSettingsPanel.class, "ERR_SchemaSettingsPanel_InvalidSchemaName"));
        } else if (txtJChemPropsTableName.getText().trim().length() == 0) {
            throw new WizardValidationException(txtJChemPropsTableName,
                    "Empty propertytable name",
                    NbBundle.getMessage(SchemaSettingsPanel.class, "ERR_SchemaSettingsPanel_EmptyPropertyName"));
        }
    }

    public String getSchemaName() {
        // Returns the trimmed text, so leading and trailing spaces never reach the schema or file
        // name.
        return txtIjcSchemaName.getText().trim();
    }

    public String getJchemTableName() {
        return txtJChemPropsTableName.getText().trim();
    }

    public boolean isJchemTableExists() {
        return jchemTableExists;
    }

    public void setAutoconnect(boolean autoconnect) {
        cbIjcSchemaAutoConnect.setSelected(autoconnect);
    }

    public boolean isAutoconnect() {
        return cbIjcSchemaAutoConnect.isSelected();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblIjcSchemaName = new JLabel();
        txtIjcSchemaName = new JTextField();
        cbIjcSchemaAutoConnect = new JCheckBox();
        jchemSettings = new JPanel();
        lblJChemPropsTableName = new JLabel();
        txtJChemPropsTableName = new JTextField();
        btJChemPropsVerify = new JButton();
        lblJChemPropsTableStatus = new JLabel();
        infoTA = new JTextArea();

        lblIjcSchemaName.setLabelFor(txtIjcSchemaName);
        lblIjcSchemaName.setText(NbBundle.getMessage(SchemaSettingsPanel.class, "LBL_SchemaSettings_SchemaName")); // NOI18N

        cbIjcSchemaAutoConnect.setText(NbBundle.getMessage(SchemaSettingsPanel.class, "LBL_SchemaSettings_Autoconnect")); // NOI18N
        cbIjcSchemaAutoConnect.setToolTipText(NbBundle.getMessage(SchemaSettingsPanel.class, "TLT_SchemaSettings_Autoconnect")); // NOI18N

        jchemSettings.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(SchemaSettingsPanel.class, "TITLE_CreateDatabase_JChemSettings"))); // NOI18N

        lblJChemPropsTableName.setLabelFor(txtJChemPropsTableName);
        lblJChemPropsTableName.setText(NbBundle.getMessage(SchemaSettingsPanel.class, "LBL_ConnectDatabase_JChemPropTabName")); // NOI18N

        // Default table name, shown until the user edits it.
        txtJChemPropsTableName.setText("JChemProperties");

        btJChemPropsVerify.setText(NbBundle.getMessage(SchemaSettingsPanel.class, "BTN_ConnectDatabase_CheckProperties")); // NOI18N
        btJChemPropsVerify.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btJChemPropsVerifyActionPerformed(evt);
            }
        });

        // Style 0 is Font.PLAIN, so the status text is not bold.
        lblJChemPropsTableStatus.setFont(new Font("Dialog", 0, 12));
        // This initial status text is replaced with a single space in the constructor, keeping the
        // label's height without showing a status.
        lblJChemPropsTableStatus.setText(NbBundle.getMessage(SchemaSettingsPanel.class, "TXT_ConnectDatabase_JChemPropsExists")); // NOI18N
        lblJChemPropsTableStatus.setName("lblJChemPropsTableStatus"); // NOI18N

        infoTA.setEditable(false);
        infoTA.setLineWrap(true);
        // A non-editable, transparent text area with word wrap acts as a multi-line label for the
        // help text.
        infoTA.setRows(4);
        infoTA.setText(NbBundle.getMessage(SchemaSettingsPanel.class, "LBL_infoJchemPropTable")); // NOI18N
        infoTA.setWrapStyleWord(true);
        infoTA.setOpaque(false);

        GroupLayout jchemSettingsLayout = new GroupLayout(jchemSettings);
        jchemSettings.setLayout(jchemSettingsLayout);
        // In these GroupLayout calls -2 means PREFERRED_SIZE, -1 DEFAULT_SIZE and 32767
        // Short.MAX_VALUE, so the table-name field keeps a preferred width of 226 and the
        // stretchable gap pushes the verify button to the right edge.
        jchemSettingsLayout.setHorizontalGroup(
            jchemSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jchemSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jchemSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jchemSettingsLayout.createSequentialGroup()
                        .addComponent(txtJChemPropsTableName, -2, 226, -2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, 32767)
                        .addComponent(btJChemPropsVerify))
                    .addComponent(lblJChemPropsTableName)
                    .addComponent(lblJChemPropsTableStatus)
                    .addComponent(infoTA))
                .addContainerGap())
        );
        // Stacks label, field-and-button row, status label and help text, with a fixed 18-pixel
        // gap before the help text, which is 93 pixels high.
        jchemSettingsLayout.setVerticalGroup(
            jchemSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jchemSettingsLayout.createSequentialGroup()
                .addComponent(lblJChemPropsTableName)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jchemSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btJChemPropsVerify)
                    .addComponent(txtJChemPropsTableName, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblJChemPropsTableStatus)
                .addGap(18, 18, 18)
                .addComponent(infoTA, -2, 93, -2)
                .addContainerGap(14, 32767))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The settings group spans the full width, while the schema name field and the
        // auto-connect checkbox share one column to the right of their label.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jchemSettings, GroupLayout.Alignment.LEADING, -1, -1, 32767)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblIjcSchemaName)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtIjcSchemaName)
                            .addComponent(cbIjcSchemaAutoConnect))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblIjcSchemaName)
                    .addComponent(txtIjcSchemaName, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cbIjcSchemaAutoConnect)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jchemSettings, -2, -1, -2)
                .addContainerGap(-1, 32767))
        );
    } // </editor-fold>//GEN-END:initComponents

    private void btJChemPropsVerifyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btJChemPropsVerifyActionPerformed
        // An empty table name returns at once, leaving the flag and the status label unchanged.
        String tn = txtJChemPropsTableName.getText().trim();
        if (tn.length() == 0) {
            return;
        }
        boolean exists = false;

        // Derby sources are never queried, so exists stays false and the status reports the table
        // as missing.
        if (dataSource.getDbType() != DBType.DERBY) {
            // Works on a clone of the data source, which is closed in the finally block; a
            // SQLException on close is only logged.
            BaseDataSource bds = dataSource.clone();
            try {
                DatabasePlatform p = AbstractDatabasePlatform.create(bds);
                // Only tables of the default schema are checked, using exact, case-sensitive
                // equality; for example JChemProperties does not match JCHEMPROPERTIES.
                String[] tables = p.getTableNames(p.getDefaultSchemaName());
                for (String s : tables) {
                    if (s.equals(tn)) {
                        exists = true;
                        break;
                    }
                }
            } finally {
                try {
                    bds.close();
                } catch (SQLException sqle) {
                    LOG.log(Level.INFO, null, sqle);
                }
            }
        }

        // Only the existence event is fired here, since the table name itself did not change.
        jchemTableExists = exists;
        lblJChemPropsTableStatus.setText(NbBundle.getMessage(SchemaSettingsPanel.class, exists ? "LBL_statusTextExists" : "LBL_statusTextDoesntExists"));
        firePropertyChange(PROP_TABLE_EXISTS, null, null);
    }//GEN-LAST:event_btJChemPropsVerifyActionPerformed

}
