package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFEntity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

/**
 * Read-only view of a database table: its name, the entity built on it (if it is promoted) and its
 * columns. The entity follows the node when the table gets promoted or its entity is deleted.
 */
public class TableCustomizer extends JPanel {

    private final SchemaTableNode node;
    private final PropertyChangeListener entityListener;

    public TableCustomizer(SchemaTableNode node) {
        this.node = node;
        initComponents();
        TableChildren.TableInfo info = node.getTableInfo();
        nameTF.setText(info.getTable().getTable());
        schemaTF.setText(info.getTable().getSchema());
        columnsTable.setModel(createColumnsModel(info.getDfTableInfo()));
        updateEntity();
        entityListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (SchemaTableNode.PROP_ENTITY.equals(evt.getPropertyName())) {
                    updateEntity();
                }
            }
        };
        // The node holds the listener weakly; the field keeps it alive as long as this panel.
        node.addPropertyChangeListener(WeakListeners.propertyChange(entityListener, node));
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
                return column == 2 ? Boolean.class : String.class;
            }
        };
        mdl.addColumn(NbBundle.getMessage(TableCustomizer.class, "TableCustomizer.column.name")); // NOI18N
        mdl.addColumn(NbBundle.getMessage(TableCustomizer.class, "TableCustomizer.column.definition")); // NOI18N
        mdl.addColumn(NbBundle.getMessage(TableCustomizer.class, "TableCustomizer.column.required")); // NOI18N
        if (tableInfo != null) {
            for (DBColInfo col : tableInfo.getColumns()) {
                mdl.addRow(new Object[]{col.getColumnName(), col.getColumnDefinition(), col.isRequired()});
            }
        }
        return mdl;
    }

    private void initComponents() {
        nameL = new JLabel();
        nameTF = new JTextField();
        schemaL = new JLabel();
        schemaTF = new JTextField();
        entityL = new JLabel();
        entityTF = new JTextField();
        columnsL = new JLabel();
        jScrollPane1 = new JScrollPane();
        columnsTable = new JTable();

        nameL.setText(NbBundle.getMessage(TableCustomizer.class, "TableCustomizer.nameL.text")); // NOI18N
        nameTF.setEditable(false);
        schemaL.setText(NbBundle.getMessage(TableCustomizer.class, "TableCustomizer.schemaL.text")); // NOI18N
        schemaTF.setEditable(false);
        entityL.setText(NbBundle.getMessage(TableCustomizer.class, "TableCustomizer.entityL.text")); // NOI18N
        entityTF.setEditable(false);
        columnsL.setText(NbBundle.getMessage(TableCustomizer.class, "TableCustomizer.columnsL.text")); // NOI18N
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
                            .addComponent(schemaL)
                            .addComponent(entityL))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(nameTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                            .addComponent(schemaTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                            .addComponent(entityTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)))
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
                    .addComponent(schemaL)
                    .addComponent(schemaTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(entityL)
                    .addComponent(entityTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(columnsL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private JLabel columnsL;
    private JTable columnsTable;
    private JLabel entityL;
    private JTextField entityTF;
    private JScrollPane jScrollPane1;
    private JLabel nameL;
    private JTextField nameTF;
    private JLabel schemaL;
    private JTextField schemaTF;
}
