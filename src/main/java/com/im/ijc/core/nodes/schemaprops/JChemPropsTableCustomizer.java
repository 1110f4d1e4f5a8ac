/*
 * Shows a read-only JChemPropertyPanel for a schema. setObject builds the panel, and getLockable
 * then works through the schema it stored. The edit hooks report valid and unmodified data and do
 * nothing, so this customizer never changes the schema.
 */
package com.im.ijc.core.nodes.schemaprops;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.ui.JChemPropertyPanel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class JChemPropsTableCustomizer extends JPanel implements DFCustomizer {

    /**
     * Set by setObject. getLockable depends on it, so setObject must run first.
     */
    private DFSchema schema;

    /** Creates new form JChemPropsTableCustomizer */
    public JChemPropsTableCustomizer() {
        initComponents();
        MacUtil.setTransparent(new JComponent[]{this});
    }

    private void initComponents() {
        this.setLayout(new BorderLayout());
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public String getErrorMessage() {
        return "";
    }

    @Override
    public void applyChanges() {
    }

    @Override
    public void applyChanges(DFEnvironmentRW env) {
    }

    @Override
    public DFLockable getLockable() {
        return schema.getLockable();
    }

    @Override
    public void cancelChanges() {
    }

    @Override
    public void setObject(Object bean) {
        // Each call replaces any earlier panel with a fresh one bound to the new schema.
        // revalidate then lays out the swapped child.
        schema = (DFSchema) bean;
        JChemPropertyPanel panel = new JChemPropertyPanel();
        panel.setSchema(schema);
        this.removeAll();
        add(panel, BorderLayout.CENTER);
        revalidate();
    }
}
