/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.ui;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.beans.DFCustomizerSupport;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The property page of a schema item: its name and description (editable), and what it rests on
 * in the database (read only). Changes are applied by the host.
 */
public class ItemCustomizer extends JPanel implements DFCustomizer {

    private final JTextField name = new JTextField(30);
    private final JTextArea description = new JTextArea(4, 30);
    private final DFCustomizerSupport support;
    private DFItem item;
    private int row;

    public ItemCustomizer() {
        super(new GridBagLayout());
        Map<String, JComponent> widgets = new HashMap<>();
        widgets.put("name", name);
        widgets.put("description", description);
        support = new DFCustomizerSupport(this, widgets) {
            @Override
            protected void widgetValueChanged(String propName, JComponent c) {
                validateName();
            }
        };
    }

    @Override
    public void setObject(Object bean) {
        if (item != null) {
            item.removePropertyChangeListener(support);
        }
        item = (DFItem) bean;
        removeAll();
        row = 0;
        addRow("Name:", name);
        addRow("Description:", new JScrollPane(description));
        for (Map.Entry<String, String> info : describe(item).entrySet()) {
            addRow(info.getKey(), new JLabel(info.getValue()));
        }
        boolean readOnly = Boolean.TRUE.equals(getClientProperty("forceReadOnly")) || !item.isPropertyEditable("name");
        name.setEditable(!readOnly);
        description.setEditable(!readOnly);
        item.addPropertyChangeListener(support);
        cancelChanges();
    }

    private static Map<String, String> describe(DFItem item) {
        Map<String, String> m = new java.util.LinkedHashMap<>();
        DBEntityCapability ec = DIFUtilities.findCapability(item, DBEntityCapability.class);
        if (ec != null) {
            m.put("Table:", ec.getTableName());
        }
        DBFieldCapability fc = DIFUtilities.findCapability(item, DBFieldCapability.class);
        if (fc != null && item instanceof DFField) {
            DBFieldCapability.DBColumn col = fc.getColumns().get(0);
            m.put("Column:", col.getColumnName() + " (" + col.getNativeType() + ")");
        }
        if (item instanceof DFRelationship) {
            DFRelationship r = (DFRelationship) item;
            m.put("Type:", String.valueOf(r.getRelationshipType()));
            m.put("From:", r.getForward().getSrcField().getEntity().getName() + "." + r.getForward().getSrcField().getName());
            m.put("To:", r.getForward().getDestField().getEntity().getName() + "." + r.getForward().getDestField().getName());
        }
        return m;
    }

    private void addRow(String label, JComponent c) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = row++;
        g.insets = new Insets(4, 4, 4, 4);
        g.anchor = GridBagConstraints.NORTHWEST;
        add(new JLabel(label), g);
        g.gridx = 1;
        g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        add(c, g);
    }

    private void validateName() {
        boolean ok = !name.getText().trim().isEmpty();
        support.setErrorMessage(ok ? null : "The name cannot be empty.");
        support.setDataValid(ok);
    }

    @Override
    public boolean isDataValid() {
        return support.isDataValid();
    }

    @Override
    public boolean isModified() {
        return support.isModified();
    }

    @Override
    public String getErrorMessage() {
        return support.getErrorMessage();
    }

    @Override
    public void applyChanges() {
        DFLock lock;
        try {
            lock = getLockable().obtainLock("Saving " + item.getName());
        } catch (AlreadyLockedException ex) {
            support.setErrorMessage(ex.getMessage());
            return;
        }
        try {
            applyChanges(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        } finally {
            lock.release();
        }
    }

    @Override
    public void applyChanges(DFEnvironmentRW env) {
        String n = name.getText().trim();
        if (!n.equals(item.getName())) {
            item.setName(n, env);
        }
        String d = description.getText();
        if (!Objects.equals(d.isEmpty() ? null : d, item.getDescription())) {
            item.setDescription(d.isEmpty() ? null : d, env);
        }
        support.setModified(false);
    }

    @Override
    public void cancelChanges() {
        support.setIgnoreWidgetChanges(true);
        try {
            name.setText(item.getName());
            description.setText(item.getDescription() == null ? "" : item.getDescription());
        } finally {
            support.setIgnoreWidgetChanges(false);
        }
        support.setModified(false);
        validateName();
    }

    @Override
    public DFLockable getLockable() {
        return item instanceof DFSchema ? ((DFSchema) item).getLockable() : DIFUtilities.getLockable(item);
    }
}
