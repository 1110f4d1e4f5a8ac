/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.ui;

import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.DataTreeOptions;
import com.im.df.impl.db.SqlEntityOptions;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.Customizer;
import java.util.function.Consumer;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The customizer of new item options: the name, and what else the kind of options needs (the
 * other entity of a relationship, the expression of a Chemical Terms field, the SELECT of an SQL
 * entity). Each edit is written to the options at once.
 */
public class NewItemCustomizer extends JPanel implements Customizer {

    private int row;

    public NewItemCustomizer() {
        super(new GridBagLayout());
    }

    @Override
    public void setObject(Object bean) {
        removeAll();
        row = 0;
        if (!(bean instanceof DFNewTypeWellKnownOptions.SingleDFItem)) {
            return;
        }
        DFNewTypeWellKnownOptions.SingleDFItem o = (DFNewTypeWellKnownOptions.SingleDFItem) bean;
        addText("Name:", new JTextField(o.getNewDFItemName() == null ? "" : o.getNewDFItemName(), 30), o::setNewDFItemName);
        if (bean instanceof DataTreeOptions) {
            DataTreeOptions dt = (DataTreeOptions) bean;
            JComboBox<DFEntity> root = entityCombo(dt.getEntities().toArray(new DFEntity[0]),
                    dt.getRootEntity() == null ? null : dt.getRootEntity().getIdField(), dt::setRootEntity);
            if (dt.getRootEntity() == null) {
                root.setSelectedIndex(-1);
            }
            addRow("Root entity:", root);
        }
        if (bean instanceof DFNewTypeWellKnownOptions.NewRelationship) {
            addRelationship((DFNewTypeWellKnownOptions.NewRelationship) bean);
        }
        if (bean instanceof DFNewTypeWellKnownOptions.NewCTField) {
            DFNewTypeWellKnownOptions.NewCTField ct = (DFNewTypeWellKnownOptions.NewCTField) bean;
            addText("Expression:", new JTextField(ct.getFormula() == null ? "" : ct.getFormula(), 30), ct::setFormulaSync);
            JComboBox<GenericColumnType> types = new JComboBox<>(GenericColumnType.values());
            types.setSelectedItem(ct.getGenericType() == null ? GenericColumnType.FLOAT : ct.getGenericType());
            ct.setGenericTypeSync((GenericColumnType) types.getSelectedItem());
            types.addActionListener(e -> ct.setGenericTypeSync((GenericColumnType) types.getSelectedItem()));
            addRow("Result type:", types);
        }
        if (bean instanceof DFNewTypeWellKnownOptions.ExistingDBEntity && ((DFNewTypeWellKnownOptions.ExistingDBEntity) bean).getTableName() == null) {
            DFNewTypeWellKnownOptions.ExistingDBEntity ex = (DFNewTypeWellKnownOptions.ExistingDBEntity) bean;
            addText("Table:", new JTextField(30), t -> ex.setTableName(t.trim().isEmpty() ? null : new SchemaQualifiedName(null, t.trim())));
        }
        if (bean instanceof DFNewTypeWellKnownOptions.ExistingDBField && !((DFNewTypeWellKnownOptions.ExistingDBField) bean).isFixedColumn()) {
            DFNewTypeWellKnownOptions.ExistingDBField ex = (DFNewTypeWellKnownOptions.ExistingDBField) bean;
            String[] cols = ex.getColumnNames();
            addText("Column:", new JTextField(cols.length > 0 ? cols[0] : "", 30),
                    t -> ex.setColumnNames(t.trim().isEmpty() ? new String[0] : new String[]{t.trim()}));
        }
        if (bean instanceof DFNewTypeWellKnownOptions.ExistingRelationship) {
            DFNewTypeWellKnownOptions.ExistingRelationship ex = (DFNewTypeWellKnownOptions.ExistingRelationship) bean;
            addText("Foreign key:", new JTextField(ex.getFkName() == null ? "" : ex.getFkName().getTable(), 30),
                    t -> ex.setFkName(t.trim().isEmpty() ? null : new SchemaQualifiedName(null, t.trim())));
        }
        if (bean instanceof SqlEntityOptions) {
            SqlEntityOptions sql = (SqlEntityOptions) bean;
            JTextArea area = new JTextArea(sql.getSql() == null ? "SELECT ID FROM ..." : sql.getSql(), 5, 30);
            listen(area, sql::setSql);
            addRow("SELECT:", new JScrollPane(area));
        }
        revalidate();
    }

    private void addRelationship(DFNewTypeWellKnownOptions.NewRelationship r) {
        DFField known = r.getSrcField() != null ? r.getSrcField() : r.getDstField();
        DFSchema schema = known == null ? null : DFSchemas.find(known);
        if (schema == null) {
            return;
        }
        DFEntity[] entities = schema.getEntities().getItems().toArray(new DFEntity[0]);
        if (r.getSrcField() == null) {
            addRow("From entity:", entityCombo(entities, r.getSrcField(), e -> r.setSrcField(e.getIdField())));
        }
        if (r.getDstField() == null && entities.length > 0) {
            DFEntity other = entities[0];
            for (DFEntity e : entities) {
                if (r.getSrcField() == null || e != r.getSrcField().getEntity()) {
                    other = e;
                    break;
                }
            }
            r.setDstField(other.getIdField());
        }
        addRow("To entity:", entityCombo(entities, r.getDstField(), e -> r.setDstField(e.getIdField())));
    }

    private static JComboBox<DFEntity> entityCombo(DFEntity[] entities, DFField selected, Consumer<DFEntity> onSelect) {
        JComboBox<DFEntity> combo = new JComboBox<>(entities);
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                return super.getListCellRendererComponent(list, value instanceof DFEntity ? ((DFEntity) value).getName() : value,
                        index, sel, focus);
            }
        });
        if (selected != null) {
            combo.setSelectedItem(selected.getEntity());
        }
        combo.addActionListener(e -> {
            if (combo.getSelectedItem() != null) {
                onSelect.accept((DFEntity) combo.getSelectedItem());
            }
        });
        return combo;
    }

    private void addText(String label, JTextField field, Consumer<String> setter) {
        listen(field, setter);
        addRow(label, field);
    }

    private static void listen(JTextComponent text, Consumer<String> setter) {
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                setter.accept(text.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                setter.accept(text.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                setter.accept(text.getText());
            }
        });
    }

    private void addRow(String label, JComponent component) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row++;
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.NORTHWEST;
        add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(component, c);
    }
}
