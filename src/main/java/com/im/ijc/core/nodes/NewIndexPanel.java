/*
 * Swing panel that gathers the definition of a new index on one table: its name, a unique flag,
 * and an ordered list of columns, each with an ascending flag. setSchema must run first, because
 * it sets the table, the capabilities and the name validator that setIndexName, the column combo,
 * the duplicate-index check and the name check all use. setSchema and setIndexName each take
 * effect only on their first call. Each change to the name or the column list re-runs validation,
 * refreshes the red error label and fires PROP_VALID, so a host dialog can re-read
 * getErrorMessage; adding or removing a column also fires PROP_COLUMNS.
 */
package com.im.ijc.core.nodes;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.ui.Colors;
import com.im.df.api.capabilities.DBIndexCapability;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.openide.util.NbBundle;

/**
 * Panel for defining a new index.
 */
public class NewIndexPanel extends JPanel
	implements ListSelectionListener, DocumentListener
{
    /** Property name fired when columns are changed. */
    public static final String		PROP_COLUMNS = "columns";
    
    /**
     * Property name fired whenever the name or the column list may have changed validity. It is
     * fired with null old and new values, and java.awt.Component suppresses an event only when
     * both values are non-null and equal, so every call reaches the listeners.
     */
    public static final String		PROP_VALID = "valid";
	
    private DFSchema				dfSchema;
    /**
     * Schema capability taken from dfSchema in setSchema; it supplies the table and index names
     * and the maximum index name length for the validator.
     */
    private DBSchemaCapability		dbSchema;
    /**
     * Index capability used by updateIndexValid to look for an existing index on the chosen
     * columns.
     */
    private DBIndexCapability		dbIndex;
    /**
     * Set once by setSchema; a non-null value also makes any later setSchema call return without
     * doing anything.
     */
    private DBTableInfo				tableInfo;
    private DefaultTableModel		model;
    /**
     * Built in setSchema; it holds the index names already taken in the schema and the length
     * limit, and it both normalizes and validates names.
     */
    private DBNameUtils.Validator	nameValidator;
    /**
     * Only the name given to setIndexName; it also blocks later calls. Later typing is not copied
     * here, so getIndexName reads the text field instead.
     */
    private String					indexName;
    /**
     * Result of validating the typed name; it takes precedence over indexErrMessage in
     * getErrorMessage.
     */
    private String					errorMessage;
    /**
     * Non-null when an index on the same column list already exists.
     */
    private String					indexErrMessage;
	
    /**
     * Replaces the two-row placeholder model from initComponents with an empty ColTableModel.
     * Column 0 holds the column name and column 1 the ascending flag, which is given a narrow,
     * fixed width. The selection listener drives the enabled state of the row buttons, and the
     * document listener re-validates the name on each keystroke.
     */
    public NewIndexPanel() {
		initComponents();
		
		DefaultTableModel dtm = new ColTableModel();
		dtm.addColumn(NbBundle.getMessage(NewIndexPanel.class, "TITLE_NewIndexPanel_ColumnName"));
		dtm.addColumn(NbBundle.getMessage(NewIndexPanel.class, "TITLE_NewIndexPanel_ColumnAscending"));
		tblColumns.setModel(dtm);
		this.model = dtm;
		tblColumns.getColumnModel().getColumn(1).setPreferredWidth(30);
		tblColumns.getColumnModel().getColumn(1).setResizable(false);

		tblColumns.getSelectionModel().addListSelectionListener(this);
		
		txtIndexName.getDocument().addDocumentListener(this);
    }
	
    public boolean isUnique() {
        return checkUnique.isSelected();
    }

    public void setUnique(boolean unique) {
        checkUnique.setSelected(unique);
    }
        
    public int getIndexedColumnCount() {
        return model.getRowCount();
    }
	
    public String getIndexName() {
        // Reads the live text field, trimmed, so it reflects edits made after setIndexName.
        return txtIndexName.getText().trim();
    }

    /**
     * Returned in table row order, which is the column order of the index.
     */
    public List<String> getIndexedColumns() {
        List<String> cols = new ArrayList<String>();
        for (int i = 0; i < model.getRowCount(); i++) {
            cols.add((String) model.getValueAt(i, 0));
        }
        return cols;
    }

    /**
     * A null flag in column 1 is reported as ascending (TRUE); rows added by this panel always
     * start as TRUE.
     */
    public List<Boolean> getSortOrders() {
        List<Boolean> sortOrders = new ArrayList<Boolean>(model.getRowCount());
        for (int i = 0; i < model.getRowCount(); i++) {
            Boolean value = (Boolean) model.getValueAt(i, 1);
            sortOrders.add(value == null ? Boolean.TRUE : value);
        }
        return sortOrders;
    }
	
    /**
     * The name error wins. For example, with an invalid name and a duplicate column list, only the
     * name error is returned. The result is null when neither error is set.
     */
    public String getErrorMessage() {
        if (errorMessage!=null) {
            return errorMessage;
        } else {
            return indexErrMessage;
        }
    }

    /**
     * Collects every index name from every table in the same schema as tableInfo into a set, so
     * duplicates collapse, and hands them to the validator as taken names. It then fills the
     * column combo and validates whatever text the name field already holds.
     */
    public void setSchema(DFSchema schema, DBTableInfo tableInfo) {
        if (this.tableInfo != null) {
            return;
        }
        this.tableInfo = tableInfo;
        this.dfSchema = schema;
        dbSchema = DIFUtilities.findCapability(dfSchema, DBSchemaCapability.class);
        dbIndex = DIFUtilities.findCapability(dfSchema, DBIndexCapability.class);

        Collection<String> names = new HashSet<String>();
        for (String tn : dbSchema.getAllTableNames(tableInfo.getSchema())) {
            DBTableInfo dti = dbSchema.getTableInfo(tableInfo.getSchema(), tn);
            for (DBIndexInfo ii : dti.getIndexInfo()) {
                names.add(ii.getIndexName());
            }
        }
        nameValidator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.INDEX,
            names.toArray(new String[names.size()]),
            dbSchema.getMaxIndexNameLength());
        updateSelectContent();
        changedUpdate(null);
    }
	
    private void updateErrorMessage() {   
        String em = getErrorMessage();
        // A null message clears the label to empty text.
        errMessage.setText(em==null?"":em);
    }

    /**
     * Needs setSchema to have run, since it uses nameValidator. Normalizing passes the name
     * through the validator. selectAll lets the first keystroke replace the suggested name, and
     * changedUpdate re-validates the name that was set.
     */
    public void setIndexName(String indexName, boolean normalize) {
        assert tableInfo != null && dfSchema != null;
        if (this.indexName != null) {
            return;
        }
        if (normalize) {
            this.indexName = nameValidator.normalizeName(indexName);
        } else {
            this.indexName = indexName;
        }
        txtIndexName.setText(this.indexName);
        txtIndexName.selectAll();
        changedUpdate(null);
    }
    
    /**
     * Throws IllegalArgumentException when the two lists differ in length. Otherwise it replaces
     * every row, removes the given columns from the combo and re-checks for a duplicate index;
     * PROP_COLUMNS is not fired here.
     */
    public void setColumns(List<String> columnNames, List<Boolean> orders) {
        if (orders.size() != columnNames.size()) {
            throw new IllegalArgumentException();
        }
		
        model.setRowCount(0);
        for (int i = 0; i < columnNames.size(); i++) {
            model.addRow(new Object[] { columnNames.get(i), orders.get(i) });
        }
        updateSelectContent();
        updateIndexValid();
    }

    /**
     * Ignores events while the selection is still being dragged. Move up needs exactly one
     * selected row that is not the first, and move down exactly one that is not the last. For
     * example, with three rows and row 2 selected, 2 < 2 is false, so move down is disabled.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }
        int cnt = tblColumns.getSelectedRowCount();
        btnRemove.setEnabled(cnt != 0);
        btnMoveUp.setEnabled(cnt == 1
            && tblColumns.getSelectedRow() > 0);
        btnMoveDown.setEnabled(cnt == 1
            && tblColumns.getSelectedRow() < tblColumns.getRowCount() - 1);
    }
	
    /**
     * The combo lists table columns that are not already in the index, leaving out columns whose
     * JDBC type is BLOB.
     */
    private void updateSelectContent() {		
        List<String> present = new ArrayList<String>();
        for (int i = 0; i < model.getRowCount(); i++) {
            present.add((String) model.getValueAt(i, 0));
        }
	
        List<String> colNames = new ArrayList<String>();
        for (DBColInfo tci : tableInfo.getColumns()) {
            if (tci.getJdbcType() != Types.BLOB) {
                colNames.add(tci.getColumnName());
            }
        }
        colNames.removeAll(present);
        // The previous choice is re-applied to the new model so it survives the rebuild when it is
        // still listed.
        Object selected = selectColumn.getSelectedItem();
        selectColumn.setModel(new DefaultComboBoxModel(new Vector(colNames)));
        selectColumn.setSelectedItem(selected);
    }

    private void updateIndexValid() {
        // Looks up an existing index on exactly the current ordered column list, so reordering
        // rows can change the result.
        DBIndexInfo info = dbIndex.findIndex(tableInfo, getIndexedColumns());
        if (info == null) {
            indexErrMessage = null;
        } else {
            indexErrMessage = NbBundle.getMessage(NewIndexPanel.class,
                "ERR_NewIndex_IndexForColumnsExists", info.getIndexName());
        }
        updateErrorMessage();
        firePropertyChange(PROP_VALID, null, null);
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        txtIndexName = new JTextField();
        checkUnique = new JCheckBox();
        jLabel2 = new JLabel();
        jScrollPane1 = new JScrollPane();
        tblColumns = new JTable();
        btnMoveUp = new JButton();
        btnMoveDown = new JButton();
        selectColumn = new JComboBox<Object>();
        btnAdd = new JButton();
        btnRemove = new JButton();
        jLabel3 = new JLabel();
        errMessage = new JLabel();

        jLabel1.setText(NbBundle.getMessage(NewIndexPanel.class, "LBL_NewIndexPanel_IndexName")); // NOI18N

        txtIndexName.setText(NbBundle.getMessage(NewIndexPanel.class, "NewIndexPanel.txtIndexName.text")); // NOI18N

        checkUnique.setText(NbBundle.getMessage(NewIndexPanel.class, "CHECK_NewIndexPanel_UniqueKeys")); // NOI18N
        checkUnique.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        jLabel2.setText(NbBundle.getMessage(NewIndexPanel.class, "LBL_NewIndexPanel_Columns")); // NOI18N

        // Placeholder model; the constructor replaces it with ColTableModel before the panel is
        // used.
        tblColumns.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null},
                {null, null}
            },
            new String [] {
                "C", "A"
            }
        ));
        jScrollPane1.setViewportView(tblColumns);

        btnMoveUp.setText(NbBundle.getMessage(NewIndexPanel.class, "BTN_NewIndexPanel_MoveUp")); // NOI18N
        btnMoveUp.setEnabled(false);
        btnMoveUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnMoveUpActionPerformed(evt);
            }
        });

        btnMoveDown.setText(NbBundle.getMessage(NewIndexPanel.class, "BTN_NewIndexPanel_MoveDown")); // NOI18N
        btnMoveDown.setEnabled(false);
        btnMoveDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnMoveDownActionPerformed(evt);
            }
        });

        selectColumn.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                selectColumnItemStateChanged(evt);
            }
        });

        btnAdd.setText(NbBundle.getMessage(NewIndexPanel.class, "BTN_NewIndexPanel_AddColumn")); // NOI18N
        btnAdd.setEnabled(false);
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });

        btnRemove.setText(NbBundle.getMessage(NewIndexPanel.class, "BTN_NewIndexPanel_Delete")); // NOI18N
        btnRemove.setEnabled(false);
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });

        jLabel3.setText(NbBundle.getMessage(NewIndexPanel.class, "LBL_NewIndexPanel_Column")); // NOI18N

        // Shows the messages from getErrorMessage in the platform error colour; updateErrorMessage
        // rewrites this text.
        errMessage.setForeground(Colors.NB_ERROR_FOREGROUND);
        errMessage.setText(NbBundle.getMessage(NewIndexPanel.class, "NewIndexPanel.errMessage.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(errMessage, GroupLayout.DEFAULT_SIZE, 452, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(btnRemove, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                            .addComponent(btnMoveDown, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                            .addComponent(btnMoveUp, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel3))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(selectColumn, GroupLayout.PREFERRED_SIZE, 233, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(btnAdd, GroupLayout.DEFAULT_SIZE, 115, Short.MAX_VALUE))
                            .addComponent(checkUnique)
                            .addComponent(txtIndexName, GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE)))
                    .addComponent(jLabel2))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtIndexName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(checkUnique)
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(btnAdd)
                    .addComponent(selectColumn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnMoveUp)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnMoveDown)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnRemove))
                    .addComponent(jScrollPane1, 0, 0, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(errMessage, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void selectColumnItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_selectColumnItemStateChanged
        // An empty combo or a cleared selection gives null, which disables Add.
        btnAdd.setEnabled(selectColumn.getSelectedItem() != null);
    }//GEN-LAST:event_selectColumnItemStateChanged

    private void btnAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        // New columns are appended as the last index column, ascending by default.
        model.addRow(new Object[]{ selectColumn.getSelectedItem(), Boolean.TRUE });
        // Rebuilding the combo drops the column just added.
        updateSelectContent();
        // Selects the first remaining column, or none (-1) when every column is used. Selecting
        // none fires the item listener, which then disables Add.
        selectColumn.setSelectedIndex(
            selectColumn.getItemCount() > 0 ? 0 : -1);
        updateIndexValid();
        firePropertyChange(PROP_COLUMNS, null, null);
    }//GEN-LAST:event_btnAddActionPerformed

    private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        // Removes the lowest selected row until no selection remains; JTable shifts the remaining
        // selected indices after each removal. For example, with rows 1 and 3 selected, row 1 goes
        // first, row 3 becomes row 2 and is removed next.
        while (tblColumns.getSelectedRow() != -1)
            model.removeRow(tblColumns.getSelectedRow());
        updateSelectContent();
        updateIndexValid();
        firePropertyChange(PROP_COLUMNS, null, null);
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnMoveDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMoveDownActionPerformed
        // The row data is captured before removal, because removeRow discards it.
        Vector data = (Vector)model.getDataVector().elementAt(tblColumns.getSelectedRow());
        int sel = tblColumns.getSelectedRow();
        model.removeRow(sel);
        // The button is enabled only when the row is not last, so sel+1 is at most the row count
        // after removal. For example, with three rows and sel 1, the row is removed, leaving two
        // rows, and is reinserted at index 2, the end.
        model.insertRow(sel+1, data);

        // Reselecting the moved row lets the user press the button again, and keeps the button
        // states in step through valueChanged.
        tblColumns.getSelectionModel().setSelectionInterval(sel+1, sel+1);
        updateIndexValid();
        firePropertyChange(PROP_VALID, null, null);
    }//GEN-LAST:event_btnMoveDownActionPerformed

    private void btnMoveUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMoveUpActionPerformed
        Vector data = (Vector)model.getDataVector().elementAt(tblColumns.getSelectedRow());
        int sel = tblColumns.getSelectedRow();
        model.removeRow(sel);
        // The button is enabled only for sel > 0, so sel-1 is a valid insert position.
        model.insertRow(sel-1, data);

        // Keeps the moved row selected, mirroring the move down case.
        tblColumns.getSelectionModel().setSelectionInterval(sel-1, sel-1);
        updateIndexValid();
        firePropertyChange(PROP_VALID, null, null);
    }//GEN-LAST:event_btnMoveUpActionPerformed
    // Variables declaration//GEN-BEGIN:variables
    private JButton btnAdd;
    private JButton btnMoveDown;
    private JButton btnMoveUp;
    private JButton btnRemove;
    private JCheckBox checkUnique;
    private JLabel errMessage;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private JComboBox selectColumn;
    private JTable tblColumns;
    private JTextField txtIndexName;
    // End of variables declaration//GEN-END:variables

    private static class ColTableModel extends DefaultTableModel {
        /**
         * Column names are fixed once added; only the ascending flag can be edited.
         */
        @Override public boolean isCellEditable(int row, int col) { return col == 1; }

        /**
         * Reporting Boolean for column 1 makes JTable render and edit that column as a checkbox.
         */
        @Override public Class getColumnClass(int col) {
            if (col == 0) return String.class;
            if (col == 1) return Boolean.class;
            return super.getColumnClass(col);
        }
    }

    /**
     * Inserts and removals are routed to changedUpdate, so each edit to the name field
     * re-validates it.
     */
    public void insertUpdate(DocumentEvent e) { changedUpdate(null);    }
    public void removeUpdate(DocumentEvent e) { changedUpdate(null);    }
    /**
     * Also called directly with null, so it must not use its event argument. It validates the
     * trimmed text and refreshes the error label.
     */
    public void changedUpdate(DocumentEvent e) {
        errorMessage = nameValidator.validate(txtIndexName.getText().trim());
        updateErrorMessage();
        firePropertyChange(PROP_VALID, null, null);
    }
}
