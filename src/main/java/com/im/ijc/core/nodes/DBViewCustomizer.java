package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFEntity;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;

/**
 * Read-only view of a database view: its name (schema-qualified when the schema spans several
 * database schemas), the entity built on it, its SQL definition and its columns.
 */
public class DBViewCustomizer extends JPanel {

    public DBViewCustomizer(DBViewInfoNode node, boolean multiSchema) {
        initComponents();
        DBTableInfo viewInfo = node.getTableInfo();
        nameTF.setText(multiSchema ? new SchemaQualifiedName(viewInfo).toString() : viewInfo.getName());
        DFEntity entity = node.getEntity();
        entityTF.setText(entity != null ? entity.getName()
                : NbBundle.getMessage(DBViewCustomizer.class, "TableCustomizer.notPromoted")); // NOI18N
        sqlTA.setText(viewInfo.getSQL());
        sqlTA.setCaretPosition(0);
        columnsTable.setModel(TableCustomizer.createColumnsModel(viewInfo));
    }

    private void initComponents() {
        nameL = new JLabel();
        nameTF = new JTextField();
        entityL = new JLabel();
        entityTF = new JTextField();
        sqlL = new JLabel();
        sqlScrollPane = new JScrollPane();
        sqlTA = new JTextArea();
        columnsL = new JLabel();
        columnsScrollPane = new JScrollPane();
        columnsTable = new JTable();

        nameL.setText(NbBundle.getMessage(DBViewCustomizer.class, "DBViewCustomizer.nameL.text")); // NOI18N
        nameTF.setEditable(false);
        entityL.setText(NbBundle.getMessage(DBViewCustomizer.class, "TableCustomizer.entityL.text")); // NOI18N
        entityTF.setEditable(false);
        sqlL.setText(NbBundle.getMessage(DBViewCustomizer.class, "DBViewCustomizer.sqlL.text")); // NOI18N
        sqlTA.setEditable(false);
        sqlTA.setLineWrap(true);
        sqlTA.setRows(5);
        sqlScrollPane.setViewportView(sqlTA);
        columnsL.setText(NbBundle.getMessage(DBViewCustomizer.class, "TableCustomizer.columnsL.text")); // NOI18N
        columnsScrollPane.setViewportView(columnsTable);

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
                            .addComponent(entityL))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(nameTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                            .addComponent(entityTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)))
                    .addComponent(sqlL)
                    .addComponent(sqlScrollPane, GroupLayout.DEFAULT_SIZE, 409, Short.MAX_VALUE)
                    .addComponent(columnsL)
                    .addComponent(columnsScrollPane, GroupLayout.DEFAULT_SIZE, 409, Short.MAX_VALUE))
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
                    .addComponent(entityL)
                    .addComponent(entityTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(sqlL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sqlScrollPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(columnsL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(columnsScrollPane, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private JLabel columnsL;
    private JScrollPane columnsScrollPane;
    private JTable columnsTable;
    private JLabel entityL;
    private JTextField entityTF;
    private JLabel nameL;
    private JTextField nameTF;
    private JScrollPane sqlScrollPane;
    private JTextArea sqlTA;
    private JLabel sqlL;
}
