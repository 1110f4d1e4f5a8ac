package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.ijc.core.api.ui.FKInfo;

import java.beans.Customizer;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

import org.openide.util.NbBundle;

/**
 * Read-only view of one foreign key: its name, the referencing and the referenced table, and the
 * pairs of columns it joins.
 */
public class FKInfoCustomizer extends JPanel implements Customizer {

    public FKInfoCustomizer() {
        initComponents();
    }

    @Override
    public void setObject(Object bean) {
        FKInfo info = (FKInfo) bean;
        DBForeignKeyInfo fk = info.getFkInfo();
        nameTF.setText(fk.getFkName());
        kindTF.setText(NbBundle.getMessage(FKInfoCustomizer.class,
                info.isImported() ? "FKInfoCustomizer.imported" : "FKInfoCustomizer.exported")); // NOI18N
        fkTableTF.setText(fk.getFkTableName());
        pkTableTF.setText(fk.getPkTableName());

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
        for (int i = 0; i < Math.max(fkColumns.length, pkColumns.length); i++) {
            mdl.addRow(new Object[]{i < fkColumns.length ? fkColumns[i] : null, i < pkColumns.length ? pkColumns[i] : null});
        }
        columnsTable.setModel(mdl);
    }

    private void initComponents() {
        nameL = new JLabel();
        nameTF = new JTextField();
        kindL = new JLabel();
        kindTF = new JTextField();
        fkTableL = new JLabel();
        fkTableTF = new JTextField();
        pkTableL = new JLabel();
        pkTableTF = new JTextField();
        columnsL = new JLabel();
        jScrollPane1 = new JScrollPane();
        columnsTable = new JTable();

        nameL.setText(NbBundle.getMessage(FKInfoCustomizer.class, "FKInfoCustomizer.nameL.text")); // NOI18N
        nameTF.setEditable(false);
        kindL.setText(NbBundle.getMessage(FKInfoCustomizer.class, "FKInfoCustomizer.kindL.text")); // NOI18N
        kindTF.setEditable(false);
        fkTableL.setText(NbBundle.getMessage(FKInfoCustomizer.class, "FKInfoCustomizer.fkTableL.text")); // NOI18N
        fkTableTF.setEditable(false);
        pkTableL.setText(NbBundle.getMessage(FKInfoCustomizer.class, "FKInfoCustomizer.pkTableL.text")); // NOI18N
        pkTableTF.setEditable(false);
        columnsL.setText(NbBundle.getMessage(FKInfoCustomizer.class, "FKInfoCustomizer.columnsL.text")); // NOI18N
        jScrollPane1.setViewportView(columnsTable);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(nameL)
                            .addComponent(kindL)
                            .addComponent(fkTableL)
                            .addComponent(pkTableL))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(nameTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .addComponent(kindTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .addComponent(fkTableTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .addComponent(pkTableTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)))
                    .addComponent(columnsL)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 409, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameL)
                    .addComponent(nameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(kindL)
                    .addComponent(kindTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(fkTableL)
                    .addComponent(fkTableTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(pkTableL)
                    .addComponent(pkTableTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(columnsL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private JLabel columnsL;
    private JTable columnsTable;
    private JLabel fkTableL;
    private JTextField fkTableTF;
    private JScrollPane jScrollPane1;
    private JLabel kindL;
    private JTextField kindTF;
    private JLabel nameL;
    private JTextField nameTF;
    private JLabel pkTableL;
    private JTextField pkTableTF;
}
