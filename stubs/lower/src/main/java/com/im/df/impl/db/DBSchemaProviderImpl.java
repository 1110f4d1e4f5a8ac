/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the schema described by the connection properties in one step: from the initial state
 * (closed) to the open state holding the schema. A failed step leaves the provider in a new
 * initial state whose result tells the failure. Fires "state" with the old and new state.
 * An initial state of a server schema whose connection properties hold no password has login
 * options (with their form), which the step connects with.
 */
public final class DBSchemaProviderImpl implements DFSchemaProvider {

    private static final Logger LOG = Logger.getLogger(DBSchemaProviderImpl.class.getName());

    private final DBImplSchemaProvider.PropsProvider propsProvider;
    private final DBLockable lockable = new DBLockable("schema provider");
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private volatile StateImpl state = new StateImpl(null, StepResult.OK);
    private volatile StepInfo lastResult = StepResult.OK;
    private volatile boolean localDerby;
    private volatile String url;

    public DBSchemaProviderImpl(DBImplSchemaProvider.PropsProvider propsProvider) {
        this.propsProvider = propsProvider;
    }

    public DBImplSchemaProvider.PropsProvider getPropsProvider() {
        return propsProvider;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public StepInfo getLastStateResult() {
        return lastResult;
    }

    @Override
    public StepInfo proceedToNextState(DFEnvironmentRW env) {
        if (state.getSchema() != null) {
            return lastResult;
        }
        StepResult result;
        StateImpl next;
        try {
            Properties props = propsProvider.readProperties();
            DBLoginOptions login = state.login;
            if (login != null) {
                login.applyTo(props);
            }
            DataSourceFactory factory = DataSourceFactory.findDataSourceFactory(props);
            if (factory == null) {
                throw new IllegalStateException("No database driver for the URL " + props.getProperty("database.url"));
            }
            BaseDataSource ds = factory.createDataSource(props);
            url = ds.getUrl();
            localDerby = factory.getDBType() == DBType.DERBY && Boolean.parseBoolean(props.getProperty("database.local"));
            try (Connection c = ds.getConnection()) {
                LOG.log(Level.FINE, "Connected to {0}", c.getMetaData().getURL());
            }
            DatabasePlatform platform = AbstractDatabasePlatform.create(ds);
            DFCapability extra = propsProvider instanceof DBImplSchemaProvider.PropsProviderExtra
                    ? ((DBImplSchemaProvider.PropsProviderExtra) propsProvider).getCapabilityToAddToSchema() : null;
            DBSchema schema = DBSchema.open(this, platform, ds, props.getProperty("schema.id"), extra);
            result = StepResult.OK;
            next = new StateImpl(schema, result);
        } catch (Exception ex) {
            LOG.log(Level.INFO, "Opening the schema failed", ex);
            result = new StepResult(false, true, messageOf(ex), ex);
            next = new StateImpl(null, result);
            shutdownLocal();
        }
        lastResult = result;
        setState(next);
        return result;
    }

    private static String messageOf(Throwable ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof SQLException && t.getMessage() != null) {
                return t.getMessage();
            }
        }
        return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
    }

    private void setState(StateImpl next) {
        StateImpl old = state;
        state = next;
        pcs.firePropertyChange("state", old, next);
    }

    @Override
    public void closeSchema(DFEnvironmentRW env) {
        DFSchema schema = state.getSchema();
        if (schema != null) {
            ((DBSchema) schema).close();
        }
        shutdownLocal();
        lastResult = StepResult.OK;
        setState(new StateImpl(null, StepResult.OK));
    }

    @Override
    public void deleteSchema(DFEnvironmentRW env, boolean deleteTables) {
        DFSchema schema = state.getSchema();
        if (schema == null) {
            throw new IllegalStateException("The schema is not open");
        }
        ((DBSchema) schema).deleteAll(deleteTables);
        closeSchema(env);
    }

    /** Shuts a project's embedded database down, so that its files may be copied or deleted. */
    private void shutdownLocal() {
        if (localDerby && url != null) {
            try {
                DriverManager.getConnection(url + ";shutdown=true").close();
            } catch (SQLException ex) {
                LOG.log(Level.FINE, "Derby shut down: {0}", ex.getMessage());
            }
        }
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    static final class StepResult implements StepInfo {

        static final StepResult OK = new StepResult(true, true, null, null);

        private final boolean successful;
        private final boolean canContinue;
        private final String message;
        private final Throwable exception;

        StepResult(boolean successful, boolean canContinue, String message, Throwable exception) {
            this.successful = successful;
            this.canContinue = canContinue;
            this.message = message;
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public boolean canContinue() {
            return canContinue;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Throwable getException() {
            return exception;
        }

        @Override
        public String toString() {
            return successful ? "OK" : "Failed: " + message;
        }
    }

    final class StateImpl implements State {

        private final DBSchema schema;
        private final StepInfo result;
        private DBLoginOptions login;

        StateImpl(DBSchema schema, StepInfo result) {
            this.schema = schema;
            this.result = result;
        }

        @Override
        public String getName() {
            return schema == null ? "Closed" : "Open";
        }

        @Override
        public boolean isInitial() {
            return schema == null;
        }

        @Override
        public DFSchema getSchema() {
            return schema;
        }

        @Override
        public StepInfo getResult() {
            return result;
        }

        @Override
        public Object getOptions() {
            if (schema == null && login == null) {
                try {
                    login = DBLoginOptions.askedFor(propsProvider.readProperties());
                } catch (IOException ex) {
                    LOG.log(Level.FINE, "No login options: {0}", ex.getMessage());
                }
            }
            return login;
        }

        @Override
        public boolean isCustomizerNeeded() {
            return getOptions() != null;
        }

        @Override
        public boolean isMandatory() {
            return true;
        }

        @Override
        public boolean requiresConfirmation() {
            return false;
        }

        @Override
        public String getNextPhaseCommand() {
            return schema == null ? "Connect" : null;
        }

        @Override
        public String getNextPhaseProgressName() {
            return schema == null ? "Opening schema" : null;
        }

        @Override
        public String toString() {
            return "State[" + getName() + ", " + result + "]";
        }
    }
}
