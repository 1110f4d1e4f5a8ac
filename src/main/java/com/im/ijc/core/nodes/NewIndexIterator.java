/*
 * Runs a one-step wizard that creates a database index on a given table. `show` preloads column
 * names, sort orders and a default name into the iterator's fields, and `readSettings` pushes
 * those values into a `NewIndexPanel`. `storeSettings` copies the edited values back into the
 * fields. The `Panel` constructor gathers every index name in the table's schema for a name
 * validator used by `validate`. On finish, `instantiate` creates the index in a background runner
 * under the schema's lock and posts a status-bar message.
 */
package com.im.ijc.core.nodes;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.Task;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.capabilities.DBIndexCapability;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

import java.awt.Component;
import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class NewIndexIterator implements WizardDescriptor.InstantiatingIterator {

    /**
     * Only the iterator's own add/remove methods touch this list; `Panel` keeps a separate list
     * and fires only to that one.
     */
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    private WizardDescriptor desc;
    private Panel panel;
    private DFSchema schema;
    private DBSchemaCapability dbSchema;
    private DBTableInfo parentTable;
    private String indexName;
    private List<String> columnNames;
    private List<Boolean> sortOrder;
    /**
     * Passed to `setIndexName` so the panel can tell the first display from later ones;
     * `initialize` resets it.
     */
    private boolean firstTime = true;
    /**
     * Defaults to false and is only changed by `storeSettings`.
     */
    private boolean unique;

    /**
     * The capability lookup is stored as found; `Panel`'s constructor calls it directly.
     */
    public NewIndexIterator(DFSchema dfSchema, DBTableInfo parentTable) {
        this.schema = dfSchema;
        this.dbSchema = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
        this.parentTable = parentTable;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public void initialize(WizardDescriptor wizard) {
        this.desc = wizard;
        firstTime = true;
    }

    public void uninitialize(WizardDescriptor wizard) {
    }

    public void previousPanel() {
    }

    public void nextPanel() {
    }

    public String name() {
        return NbBundle.getMessage(NewIndexIterator.class, "TITLE_NewIndexIterator");
    }

    public boolean hasPrevious() {
        return false;
    }

    public boolean hasNext() {
        return false;
    }

    public WizardDescriptor.Panel current() {
        if (panel == null) {
            panel = new Panel();
        }
        return panel;
    }

    /**
     * Uses the fields `storeSettings` filled from the panel; the assert only runs when assertions
     * are enabled.
     */
    public Set instantiate() throws IOException {
        final DBIndexCapability indexCap = DIFUtilities.findCapability(schema, DBIndexCapability.class);
        assert indexCap != null;
        DFLockable lockable = DIFUtilities.getLockable(schema);
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable, NbBundle.getMessage(NewIndexIterator.class, "PROGRESS_CreatingIndex"), true) {
            @Override
            public void phase1InRequestProcessor() {
                // When `unique` is set, "UNIQUE" is passed as the index kind; otherwise null is
                // passed.
                indexCap.createIndex(indexName, unique?"UNIQUE":null, parentTable, columnNames, sortOrder, getEnvironment());
                getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE,
                        NbBundle.getMessage(NewIndexIterator.class, "PROGRESS_IndexCreated"), null);
            }
        };
        Task task = runner.start();
        return Collections.singleton(task);
    }

    /**
     * The fields are set before the descriptor exists, so the first `readSettings` shows these
     * columns, orders and name.
     */
    public static void show(DFSchema schema, DBTableInfo currentTable, List<String> colNames, List<Boolean> colAscending, String defaultName) {
        NewIndexIterator iterator = new NewIndexIterator(schema, currentTable);
        iterator.columnNames=colNames;
        iterator.sortOrder=colAscending;
        iterator.indexName=defaultName;
        WizardDescriptor wizardDescriptor = new WizardDescriptor(iterator);
        wizardDescriptor.setTitleFormat(new MessageFormat("{0} ({1})"));
        wizardDescriptor.setTitle(NbBundle.getMessage(NewIndexIterator.class, "TITLE_NewIndexIterator"));
        wizardDescriptor.setHelpCtx(new HelpCtx("schema_editor_indexes"));
        Dialog dialog = DialogDisplayer.getDefault().createDialog(wizardDescriptor);
        dialog.setVisible(true);
        dialog.toFront();
    }

    private class Panel implements WizardDescriptor.ValidatingPanel, PropertyChangeListener {

        private NewIndexPanel panel;
        private DBNameUtils.Validator nameValidator;
        /**
         * This list is separate from the iterator's `listeners`, which it shadows inside this
         * class.
         */
        private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

        /**
         * Index names from every table in the parent table's schema go into a set, so duplicates
         * collapse and the validator rejects any name already used there; the length limit comes
         * from the database schema.
         */
        Panel() {
            // collect index names for validation
            Collection<String> names = new HashSet<String>();
            for (String tableName : dbSchema.getAllTableNames(parentTable.getSchema())) {
                DBTableInfo dti = dbSchema.getTableInfo(parentTable.getSchema(), tableName);
                for (DBIndexInfo ii : dti.getIndexInfo()) {
                    names.add(ii.getIndexName());
                }
            }
            nameValidator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.INDEX,
                    names.toArray(new String[names.size()]), dbSchema.getMaxIndexNameLength());
        }

        public void addChangeListener(ChangeListener listener) {
            listeners.add(listener);
        }

        public void removeChangeListener(ChangeListener listener) {
            listeners.remove(listener);
        }

        /**
         * Must run before `instantiate`, which reads only these fields.
         */
        public void storeSettings(Object settings) {
            indexName = panel.getIndexName();
            columnNames = panel.getIndexedColumns();
            sortOrder = panel.getSortOrders();
            unique=panel.isUnique();
        }

        public void readSettings(Object settings) {
            getComponent();
            panel.setSchema(schema, parentTable);
            panel.setColumns(columnNames, sortOrder);
            // `firstTime` is true only on the first call after `initialize`, and is cleared just
            // below.
            panel.setIndexName(indexName, firstTime);
            panel.setUnique(unique);
            firstTime = false;
        }

        /**
         * Needs at least one indexed column and a null error message; here an empty message also
         * counts as invalid.
         */
        public boolean isValid() {
            return panel != null && panel.getIndexedColumnCount()>0 &&
                    panel.getErrorMessage() == null;
        }

        public HelpCtx getHelp() {
            return new HelpCtx(Panel.class);
        }

        public Component getComponent() {
            if (panel == null) {
                panel = new NewIndexPanel();
                panel.addPropertyChangeListener(this);
                panel.putClientProperty("WizardPanel_contentSelectedIndex", 0);
                panel.putClientProperty("WizardPanel_contentData",
                        new String[]{NbBundle.getMessage(NewIndexIterator.class, "TITLE_NewIndexIterator")});
                panel.putClientProperty("WizardPanel_autoWizardStyle", false);
                panel.putClientProperty("WizardPanel_contentDisplayed", false);
                panel.putClientProperty("WizardPanel_contentNumbered", true);
            }
            return panel;
        }

        /**
         * The name is checked first, so a bad name is reported even when no column is chosen; a
         * null result from the validator means the name is accepted.
         */
        public void validate() throws WizardValidationException {
            getComponent();
            String name = panel.getIndexName();
            String msg = nameValidator.validate(name);
            if (msg != null) {
                throw new WizardValidationException(null, null, msg);
            }
            int count = panel.getIndexedColumnCount();
            if (count == 0) {
                throw new WizardValidationException(null, null,
                        NbBundle.getMessage(NewIndexIterator.class, "ERR_NewIndexIterator_NoColumns"));
            }
        }

        /**
         * Notifies a snapshot taken under the lock, so listeners may change the list during the
         * callback; with no listeners it returns early.
         */
        private void fireStateChanged() {
            ChangeListener[] snapshot;
            synchronized (this) {
                if (listeners.isEmpty()) {
                    return;
                }
                snapshot = listeners.toArray(new ChangeListener[listeners.size()]);
            }
            ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener listener : snapshot) {
                listener.stateChanged(event);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // Only "columns" and "valid" changes trigger a re-check; other properties are ignored.
            if ("columns".equals(evt.getPropertyName())) {
                fireStateChanged();
            } else if ("valid".equals(evt.getPropertyName())) {
                fireStateChanged();
            }
        }
    }
}
