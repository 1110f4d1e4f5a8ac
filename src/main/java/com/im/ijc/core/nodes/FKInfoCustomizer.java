/*
 * Shows one foreign key read-only as a bean customizer. The empty form is built when the object is
 * created, and setObject must then be called with an FKInfo to fill it. Each call builds a new
 * column model, so the same panel can show another key.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.ijc.core.api.ui.FKInfo;

import java.beans.Customizer;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.openide.util.NbBundle;

/**
 * Read-only view of one foreign key: its name, the referencing and the referenced table, and the
 * pairs of columns it joins.
 */
public class FKInfoCustomizer extends ReadOnlyInfoPanel implements Customizer {

    private final JTextField nameTF = addField(label("FKInfoCustomizer.nameL.text")); // NOI18N
    private final JTextField kindTF = addField(label("FKInfoCustomizer.kindL.text")); // NOI18N
    private final JTextField fkTableTF = addField(label("FKInfoCustomizer.fkTableL.text")); // NOI18N
    private final JTextField pkTableTF = addField(label("FKInfoCustomizer.pkTableL.text")); // NOI18N
    private final JTable columnsTable = addTable(label("FKInfoCustomizer.columnsL.text")); // NOI18N

    private static String label(String key) {
        return NbBundle.getMessage(FKInfoCustomizer.class, key);
    }

    @Override
    public void setObject(Object bean) {
        // Any other bean type fails here with a ClassCastException.
        FKInfo info = (FKInfo) bean;
        DBForeignKeyInfo fk = info.getFkInfo();
        nameTF.setText(fk.getFkName());
        // Imported or exported is decided by the FKInfo flag alone; the DBForeignKeyInfo itself is
        // not consulted.
        kindTF.setText(NbBundle.getMessage(FKInfoCustomizer.class,
                info.isImported() ? "FKInfoCustomizer.imported" : "FKInfoCustomizer.exported")); // NOI18N
        fkTableTF.setText(fk.getFkTableName());
        pkTableTF.setText(fk.getPkTableName());

        // Every cell refuses editing, so the table only displays the pairs.
        DefaultTableModel mdl = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        mdl.addColumn(NbBundle.getMessage(FKInfoCustomizer.class, "FKInfoCustomizer.column.fk")); // NOI18N
        mdl.addColumn(NbBundle.getMessage(FKInfoCustomizer.class, "FKInfoCustomizer.column.pk")); // NOI18N
        String[] fkColumns = fk.getFkColumnNames();
        String[] pkColumns = fk.getPkColumnNames();
        // Row i pairs the i-th referencing column with the i-th referenced column, and the shorter
        // side is padded with null. For example, 2 FK columns and 3 PK columns give 3 rows, the
        // last with an empty FK cell.
        for (int i = 0; i < Math.max(fkColumns.length, pkColumns.length); i++) {
            mdl.addRow(new Object[]{i < fkColumns.length ? fkColumns[i] : null, i < pkColumns.length ? pkColumns[i] : null});
        }
        columnsTable.setModel(mdl);
    }
}
