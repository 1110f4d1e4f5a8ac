/*
 * Wizard step that loads the schemas for the data source in the wizard settings on a background
 * thread and lets the user pick one. readSettings resets the state, shows the progress card and
 * posts a SchemaLoader to RequestProcessor. The loader builds a DatabasePlatform, reads schema ids
 * and names, and reports through update or updateError. Those two drop results for any connection
 * other than pendingConnection and queue run on the Swing thread to show the list or the failure.
 * Shared state is guarded by this object's monitor. Selection changes in the visual panel reach
 * wizard listeners through fireChangeEvent.
 */
package com.im.ijc.core.wizards.schema;

import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDto;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.InitializationException;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.ijc.core.api.util.UIEnvironmentRO;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.springframework.dao.DataAccessException;

/**
 * Reads available schemas from the database and allows the user to choose
 * one.
 */
public final class SelectSchemaPanel implements WizardDescriptor.Panel<WizardDescriptor>, Runnable, WizardProperties {
    private final ConnectSchemaWizardIterator wizIterator;
    /**
     * Set only by a successful update, and isValid needs it non-null.
     */
    private DatabasePlatform platform;
    // null means that the schemas (and possibly a failure) 
    // are already loaded.
    private BaseDataSource pendingConnection;
    /**
     * Created by getComponent. readSettings and storeSettings call it without a null check, so
     * getComponent must run before them.
     */
    private volatile SelectSchemaVisualPanel visualPanel;
    // Map<id, schemaName>
    private Map<String, String> availableSchemas = Maps.newHashMap();
    /**
     * Failure of the latest accepted load. A successful update clears it.
     */
    private Throwable error;
    /**
     * Read on the Swing thread in run to preselect the id stored under schema.id.
     */
    private Properties initProperties;

    public SelectSchemaPanel(ConnectSchemaWizardIterator wizIterator) {
        this.wizIterator = wizIterator;
    }

    private final Set<ChangeListener> listeners = new HashSet<ChangeListener>(1);

    public void addChangeListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Notification happens while holding the set's lock, and one event object is shared by all
     * listeners.
     */
    protected void fireChangeEvent() {
        synchronized (listeners) {
            ChangeEvent ev = new ChangeEvent(this);
            for (ChangeListener listener : listeners) {
                listener.stateChanged(ev);
            }
        }
    }

    @Override
    public synchronized void storeSettings(WizardDescriptor wd) {
        // The list holds schema ids, not names. The name stored under PROP_SCHEMA_NAME is looked
        // up in availableSchemas.
        Object chosenConnection = visualPanel.getSelectedSchema();
        
        wd.putProperty("chosenSchema", chosenConnection);
        // With nothing selected, platform and schema name are not written, so any values put
        // earlier stay in the descriptor.
        if (chosenConnection != null) {
            wd.putProperty("databasePlatform", platform);
            wd.putProperty(WizardProperties.PROP_SCHEMA_NAME, availableSchemas.get((String) chosenConnection));
        }
        wd.putProperty(PROP_AUTO_CONNECT, visualPanel.isAutoconnect());
    }

    @Override
    public synchronized void readSettings(WizardDescriptor wiz) {
        BaseDataSource conn = (BaseDataSource) wiz.getProperty(PROP_DATA_SOURCE);
        initProperties = (Properties)wiz.getProperty(PROP_INITIAL_PROPERTIES);
        Boolean b = (Boolean)wiz.getProperty(PROP_DONT_CHANGE_SCHEMA);
        if (b == null) {
            b = Boolean.FALSE;
        }
        // A missing flag counts as false, so the list stays enabled.
        visualPanel.setSchemaChangeEnabled(!b);

        // Clearing platform and recording the connection keep isValid false until this
        // connection's load succeeds. They also mark which loader's result will be accepted.
        platform = null;
        pendingConnection = conn;
        visualPanel.showProgress();
        RequestProcessor.getDefault().post(new SchemaLoader(conn));
    }

    @Override
    public synchronized boolean isValid() {
        // Requires a finished, successful load and a selected id. After a failure
        // pendingConnection stays set, so the step stays invalid.
        return platform != null && 
                pendingConnection == null &&
                visualPanel != null && 
                visualPanel.getSelectedSchema() != null;
    }

    @Override
    public HelpCtx getHelp() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public Component getComponent() {
        if (visualPanel == null) {
            SelectSchemaVisualPanel panel = new SelectSchemaVisualPanel();
            panel.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    // Only selection events from the visual panel trigger revalidation.
                    if ("chosenSchema".equals(e.getPropertyName())) {
                        fireChangeEvent();
                    }
                }
            });
            panel.setName(NbBundle.getMessage(SelectSchemaPanel.class, "TITLE_SelectSchema"));
            visualPanel = panel;
        }
        return visualPanel;
    }

    /**
     * The "final" section of the loading of the schema list is run in Swing thread.
     */
    @Override
    public synchronized void run() {
        // Queued through SwingUtilities.invokeLater by update and updateError. It either shows the
        // failure card or fills the list and then applies the preselected id.
        if (visualPanel == null) {
            return;
        }
        if (error != null) {
            visualPanel.setConnectionFailure(error);
        } else {
            visualPanel.setSchemas(availableSchemas);
            // Example: initial properties with schema.id=a1 make a1 the selected row, replacing
            // the first-row default from setSchemas.
            String selectedId = initProperties == null ? null : initProperties.getProperty("schema.id");
            visualPanel.setSelectedSchema(selectedId);
        }
    }

    private synchronized void updateError(BaseDataSource conn, Throwable error) {
        // Identity check: a loader started by an earlier readSettings call finds a different
        // pendingConnection and its result is dropped.
        if (pendingConnection != conn) {
            return;
        }
        // pendingConnection is not cleared here, so after a failure isValid stays false until
        // readSettings starts a new load.
        platform = null;
        availableSchemas = new HashMap<String, String>();
        this.error = error;
        SwingUtilities.invokeLater(this);
    }

    private synchronized void update(BaseDataSource conn, DatabasePlatform newPlatform, Map<String, String> names) {
        // Once a load is accepted pendingConnection is null, so a later loader for the same
        // connection object no longer matches and is ignored.
        if (pendingConnection != conn) {
            return;
        }
        platform = newPlatform;
        availableSchemas = names;
        // Null marks loading as finished, which isValid requires.
        pendingConnection = null;
        this.error = null;
        SwingUtilities.invokeLater(this);
    }

    /**
     * Loads the list of schemas in the background.
     * If the settings has changed while the schema is being loaded,
     * the newly loaded result is discarded and has no effect.
     */
    private final class SchemaLoader implements Runnable {
        private final BaseDataSource connection;

        private SchemaLoader(BaseDataSource conn) {
            this.connection = conn;
        }

        @Override
        public void run() {
            DFEnvironmentRO env = null;
            try {
                // Failures here or in the DAO go to the catches below.
                DatabasePlatform platform = AbstractDatabasePlatform.create(connection);
                env = new UIEnvironmentRO(NbBundle.getMessage(SelectSchemaPanel.class, "PROGRESS_SelectSchemaPanel_ReadingSchemas"), false);
                Map<String, String> schemaNames = getAllSchemas(platform, env);
                SelectSchemaPanel.this.update(connection, platform, schemaNames);
            } catch (DataAccessException ex) {
                SelectSchemaPanel.this.updateError(connection, ex);
            } catch (InitializationException ex) {
                // Unwrapped so the failure card shows the underlying cause instead of the wrapper.
                SelectSchemaPanel.this.updateError(connection, ex.getCause());
            } catch (Throwable ex) {
                SelectSchemaPanel.this.updateError(connection, ex);
            }

            // Every Throwable is caught, so this runs after both success and failure. env is still
            // null if platform creation threw, and then there is no progress to finish.
            if (env != null) {
                env.getFeedback().finish();
            }
        }

        /**
         * @param platform
         * @param env
         * @return Name and ID of schemas: Map<id, schemaName>
         */
        public Map<String, String> getAllSchemas(DatabasePlatform platform, DFEnvironmentRO env) {
            // Guava's builder rejects duplicate keys in build with IllegalArgumentException, which
            // run then reports through updateError.
            ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            IjcMetadataDao dao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
            Map<String, IjcSchemaDto> ijcSchemas = dao.getAllSchemas();
            for (IjcSchemaDto dto : ijcSchemas.values()) {
                // Each record's data is unmarshalled into SchemaInfo, and only its name is kept,
                // keyed by the record's item id.
                SchemaInfo info = (SchemaInfo) InfoUtils.unmarshall(dto.getData(), SchemaInfo.class);
                builder.put(dto.getItemId(), info.getName());
            }

            return builder.build();
        }
    }
}
