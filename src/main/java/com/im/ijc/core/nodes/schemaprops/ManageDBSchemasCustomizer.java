/*
 * Lets the user choose which extra database schemas a data schema may use, and writes that choice
 * through DBSchemaCapability. setObject finds the capability and calls readData, which builds a
 * SelectDbSchemasPanel. That panel is given all schema names except the default one, the current
 * extras, and the schemas already used by entity tables. A listener on the panel sets the modified
 * flag and fires "modified" once. applyChanges writes the selection and clears the flag.
 * cancelChanges rebuilds the panel from stored data.
 */
package com.im.ijc.core.nodes.schemaprops;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.MacUtil;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.SelectDbSchemasPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

public class ManageDBSchemasCustomizer extends JPanel implements DFCustomizer {

    private DFSchema schema;
    private DBSchemaCapability dbSchemaCapability;
    private SelectDbSchemasPanel panel;
    /**
     * Goes true on the first PROP_MODIFIED event from the panel. Apply and cancel reset it to
     * false.
     */
    private boolean modified;
    /**
     * Kept in a field because the panel holds it only through a weak listener; without this
     * reference it could be garbage-collected and stop reporting edits.
     */
    private PropertyChangeListener panelListener;

    /** Creates new form ManageDBSchemasCustomizer */
    public ManageDBSchemasCustomizer() {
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
        return modified;
    }

    @Override
    public String getErrorMessage() {
        return "";
    }

    @Override
    public void applyChanges() {
        // The lock is released in finally, so it is freed even if applyChanges(env) throws.
        DFLock lock = DIFUtilities.getLockable(schema).obtainLock("Progress schemas update");
        DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, "Progress relationships update", false);
        try {
            applyChanges(env);
        } finally {
            lock.release();
        }
    }

    @Override
    public void applyChanges(DFEnvironmentRW env) {
        // Saves the panel's current selection as the full list of extra schemas, replacing the
        // previous list, then resets the flag and tells listeners.
        List<String> newSchemas = panel.getSelectedDbSchemas();
        dbSchemaCapability.setExtraSchemas(newSchemas, env);
        modified = false;
        firePropertyChange("modified", true, false);
    }

    @Override
    public DFLockable getLockable() {
        return schema.getLockable();
    }

    private void readData() {
        // Only Oracle connections are handled. Any other database type gets a centred message
        // label instead of the panel, and no panel is created.
        if (DBType.ORACLE != dbSchemaCapability.getDatabaseType()) {
            removeAll();

            JLabel infoLabel = new JLabel(NbBundle.getMessage(ManageDBSchemasCustomizer.class, "ManageDBSchemasCustomizer.lbl.notSupportedConnection"));
            infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            add(infoLabel, BorderLayout.CENTER);
            revalidate();
            return;
        }

        // Names are upper-cased so comparisons ignore case. For example, all schemas [a, B, c]
        // with default "b" become [A, C], so the default schema is never offered as an extra one.
        List<String> allSchemas = toUpperCase(dbSchemaCapability.getAllSchemas());
        allSchemas.remove(dbSchemaCapability.getDefaultDBSchemaName().toUpperCase());
        List<String> oldSchemas = toUpperCase(dbSchemaCapability.getExtraSchemas());

        // Collects the schema of every table behind every entity that has a DBEntityCapability.
        // Duplicates collapse in the set, and these names are passed to the panel as the used
        // schemas.
        Set<String> usedSchemas = new HashSet<String>();
        for (DFEntity entity : schema.getEntities().getItems()) {
            DBEntityCapability dbEntityCapability = DIFUtilities.findCapability(entity, DBEntityCapability.class);
            if (dbEntityCapability != null) {
                for (DBTableInfo tableInfo : dbEntityCapability.getTableInfos()) {
                    usedSchemas.add(tableInfo.getSchema().toUpperCase());
                }
            }
        }

        // Drops the previous panel so cancelChanges can rebuild without stacking two panels.
        if (panel != null) {
            remove(panel);
        }
        // The last argument says whether the schema is permanently locked, which the panel
        // receives so it can account for a read-only schema.
        panel = new SelectDbSchemasPanel(allSchemas, oldSchemas, usedSchemas, schema.getLockable().isLockedForever());
        add(panel, BorderLayout.CENTER);
        panelListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The !modified check makes only the first edit fire "modified" until apply or
                // cancel resets the flag.
                if (!modified && "PROP_MODIFIED".equals(evt.getPropertyName())) {
                    modified = true;
                    firePropertyChange("modified", false, true);
                }
            }
        };
        panel.addPropertyChangeListener(WeakListeners.propertyChange(panelListener, panel));

        revalidate();
    }

    @Override
    public void cancelChanges() {
        // Rebuilding from the capability throws away the user's unsaved selection.
        readData();
        modified = false;
        firePropertyChange("modified", true, false);
    }

    @Override
    public void setObject(Object bean) {
        schema = (DFSchema) bean;
        // The capability must be looked up before readData, which reads the database type and
        // schema lists from it.
        dbSchemaCapability = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
        readData();
    }

    /**
     * Returns a new list, so callers can remove items without affecting the source array.
     */
    private static List<String> toUpperCase(String[] strings) {
        List<String> result = new ArrayList<String>();
        for (String string : strings) {
            result.add(string.toUpperCase());
        }
        return result;
    }
}
