/*
 * Shows a table node read-only. Name, database schema and columns are copied once in the
 * constructor. The entity field stays current by listening to the node's entity property. label
 * and createColumnsModel are package-visible so that DBViewCustomizer fills its own form with
 * them.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFEntity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

/**
 * Read-only view of a database table: its name, the entity built on it (if it is promoted) and its
 * columns. The entity follows the node when the table gets promoted or its entity is deleted.
 */
public class TableCustomizer extends ReadOnlyInfoPanel {

    private final SchemaTableNode node;
    private final PropertyChangeListener entityListener;

    private final JTextField nameTF = addField(label("TableCustomizer.nameL.text")); // NOI18N
    private final JTextField schemaTF = addField(label("TableCustomizer.schemaL.text")); // NOI18N
    private final JTextField entityTF = addField(label("TableCustomizer.entityL.text")); // NOI18N
    private final JTable columnsTable = addTable(label("TableCustomizer.columnsL.text")); // NOI18N

    public TableCustomizer(SchemaTableNode node) {
        this.node = node;
        TableChildren.TableInfo info = node.getTableInfo();
        nameTF.setText(info.getTable().getTable());
        schemaTF.setText(info.getTable().getSchema());
        // Columns are read once. If the table no longer exists, getDfTableInfo gives null and the
        // model stays empty. Later column changes are not shown.
        columnsTable.setModel(createColumnsModel(info.getDfTableInfo()));
        // Sets the initial entity text; afterwards only PROP_ENTITY events change it.
        updateEntity();
        entityListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Other node properties are ignored.
                if (SchemaTableNode.PROP_ENTITY.equals(evt.getPropertyName())) {
                    updateEntity();
                }
            }
        };
        // The node holds the listener weakly; the field keeps it alive as long as this panel.
        node.addPropertyChangeListener(WeakListeners.propertyChange(entityListener, node));
    }

    /**
     * Shared with DBViewCustomizer, so both take their labels from this class's bundle.
     */
    static String label(String key) {
        return NbBundle.getMessage(TableCustomizer.class, key);
    }

    private void updateEntity() {
        DFEntity entity = node.getEntity();
        entityTF.setText(entity != null ? entity.getName()
                : NbBundle.getMessage(TableCustomizer.class, "TableCustomizer.notPromoted")); // NOI18N
    }

    /**
     * Columns of the table with their definitions and required flags; empty if the table is gone.
     */
    static DefaultTableModel createColumnsModel(DBTableInfo tableInfo) {
        DefaultTableModel mdl = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
            public Class<?> getColumnClass(int column) {
                // Column 2 is the required flag. Reporting Boolean makes JTable draw it as a check
                // box, while the name and definition render as text.
                return column == 2 ? Boolean.class : String.class;
            }
        };
        mdl.addColumn(label("TableCustomizer.column.name")); // NOI18N
        mdl.addColumn(label("TableCustomizer.column.definition")); // NOI18N
        mdl.addColumn(label("TableCustomizer.column.required")); // NOI18N
        if (tableInfo != null) {
            for (DBColInfo col : tableInfo.getColumns()) {
                // isRequired is boxed to a Boolean, matching the class that getColumnClass reports
                // for column 2.
                mdl.addRow(new Object[]{col.getColumnName(), col.getColumnDefinition(), col.isRequired()});
            }
        }
        return mdl;
    }
}
