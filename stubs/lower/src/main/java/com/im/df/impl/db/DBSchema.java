/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.schema.DBSchemaPersistence;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.ddl.tmp.ModelChangeListener;
import com.im.df.api.ddl.tmp.ModelChanges;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.impl.db.data.JdbcSchemaDataProvider;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sql.DataSource;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.UncategorizedSQLException;

/**
 * An open schema kept in a database: its items are loaded from the framework's item table and
 * every change is written back at once. DDL (tables, columns, keys, indexes) goes to the
 * schema's default database schema.
 */
public final class DBSchema extends DBSchemaJChemImpl implements JdbcAccess, DBContainer.Firing, ModelChanges {

    private final DBSchemaProviderImpl provider;
    private final DatabasePlatform platform;
    private final BaseDataSource dataSource;
    private final Dialect dialect;
    private final String dbSchemaName;
    private final ItemStore store;
    private final ItemStore.Rec rec;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final List<DFCapability> capabilities = new CopyOnWriteArrayList<>();
    private final XAttrs xattrs;
    private final DBLockable lockable = new DBLockable("schema");
    private final DBLockable userLockable = new DBLockable("user items");
    private final Map<String, DBLockable> itemLockables = new java.util.concurrent.ConcurrentHashMap<>();
    private final DBMeta meta;
    private final DBContainer<DFEntity> entities;
    private final DBContainer<DFRelationship> relationships;
    private final DBContainer<DFDataTree> dataTrees;
    private final DBContainer<DFScript> scripts;
    private final DFSchemaDataProvider dataProvider;
    private volatile boolean valid = true;
    private final List<ModelChangeListener> modelListeners = new CopyOnWriteArrayList<>();

    private DBSchema(DBSchemaProviderImpl provider, DatabasePlatform platform, BaseDataSource dataSource, Dialect dialect,
            ItemStore store, ItemStore.Rec rec, DFCapability extra) {
        this.provider = provider;
        this.platform = platform;
        this.dataSource = dataSource;
        this.dialect = dialect;
        this.dbSchemaName = platform.getDefaultSchemaName();
        this.store = store;
        this.rec = rec;
        this.xattrs = new XAttrs(rec, () -> store.update(rec));
        this.meta = new DBMeta(this);
        this.entities = new DBContainer<>(this, this, "entities", () -> NewTypes.entityTypes(this), this::removeEntity);
        this.relationships = new DBContainer<>(this, this, "relationships", () -> NewTypes.relationshipTypes(this),
                this::removeRelationship);
        this.dataTrees = new DBContainer<>(this, this, "dataTrees", () -> NewTypes.dataTreeTypes(this), this::removeDataTree);
        this.scripts = new DBContainer<>(this, this, "scripts", () -> NewTypes.scriptTypes(this, this), (s, db, env) -> { });
        capabilities.add(meta);
        capabilities.add(this);
        capabilities.add(xattrs);
        capabilities.add(new DBSchemaPersistence(platform));
        if (extra != null) {
            capabilities.add(extra);
        }
        this.dataProvider = new JdbcSchemaDataProvider(this);
    }

    /**
     * Opens the schema of that id in the database (the only one there when the id is null).
     *
     * @throws IllegalStateException when the database holds no such schema
     */
    static DBSchema open(DBSchemaProviderImpl provider, DatabasePlatform platform, BaseDataSource ds, String schemaId,
            DFCapability extra) throws SQLException {
        Dialect dialect;
        Map<String, String> schemas;
        try (Connection c = ds.getConnection()) {
            dialect = Dialect.of(ds.getDbType(), c);
            schemas = ItemStore.readSchemas(c, dialect);
        }
        if (schemaId == null && schemas.size() == 1) {
            schemaId = schemas.keySet().iterator().next();
        }
        if (schemaId == null || !schemas.containsKey(schemaId)) {
            throw new IllegalStateException(schemas.isEmpty() ? "The database holds no schema"
                    : "The database holds no schema with id " + schemaId);
        }
        ItemStore store = new ItemStore(ds, dialect, schemaId);
        List<ItemStore.Rec> recs = store.loadAll();
        ItemStore.Rec schemaRec = null;
        for (ItemStore.Rec r : recs) {
            if ("SCHEMA".equals(r.kind)) {
                schemaRec = r;
            }
        }
        if (schemaRec == null) {
            schemaRec = new ItemStore.Rec(schemaId, null, "SCHEMA", 0, new Properties());
            SchemaInfo info = (SchemaInfo) InfoUtils.unmarshall(schemas.get(schemaId), SchemaInfo.class);
            schemaRec.set("name", info.getName());
            store.insert(schemaRec);
        }
        DBSchema schema = new DBSchema(provider, platform, ds, dialect, store, schemaRec, extra);
        schema.load(recs);
        for (DBSchemaCapabilityProvider p : org.openide.util.Lookup.getDefault().lookupAll(DBSchemaCapabilityProvider.class)) {
            schema.capabilities.addAll(p.createCapabilities(schema));
        }
        return schema;
    }

    private void load(List<ItemStore.Rec> recs) {
        Map<String, DBEntity> entityById = new HashMap<>();
        for (ItemStore.Rec r : recs) {
            if ("ENTITY".equals(r.kind)) {
                DBEntity e = new DBEntity(this, r);
                entityById.put(r.id, e);
                entities.load(e);
            }
        }
        for (ItemStore.Rec r : recs) {
            DBEntity e = entityById.get(r.parentId);
            if ("FIELD".equals(r.kind) && e != null) {
                e.loadField(r.get("expression") != null || r.get("extension") != null ? new DBCalculatedField(e, r) : new DBField(e, r));
            }
        }
        for (DBEntity e : entityById.values()) {
            e.fieldsLoaded();
        }
        for (ItemStore.Rec r : recs) {
            DBEntity e = entityById.get(r.parentId);
            if ("LIST".equals(r.kind) && e != null) {
                e.loadList(new DBList(e, r));
            } else if ("REL".equals(r.kind)) {
                DBRelationshipImpl rel = DBRelationshipImpl.load(this, r);
                if (rel != null) {
                    relationships.load(rel);
                }
            }
        }
        Map<String, DBDataTree> treeById = new HashMap<>();
        for (ItemStore.Rec r : recs) {
            if ("DATATREE".equals(r.kind)) {
                DBDataTree dt = DBDataTree.load(this, r);
                if (dt != null) {
                    treeById.put(r.id, dt);
                    dataTrees.load(dt);
                }
            }
        }
        for (ItemStore.Rec r : recs) {
            DBDataTree dt = treeById.get(r.parentId);
            if ("VIEW".equals(r.kind) && dt != null) {
                dt.loadView(new DBView(dt, r));
            } else if ("QUERY".equals(r.kind) && dt != null) {
                dt.loadQuery(new DBQuery(dt, r));
            } else if ("SCRIPT".equals(r.kind)) {
                if (dt != null) {
                    dt.loadScript(new DBScript(this, dt, r));
                } else if (rec.id.equals(r.parentId)) {
                    scripts.load(new DBScript(this, this, r));
                }
            }
        }
    }

    // ---- access for the other parts -------------------------------------------------------------

    /** Adds a capability to the open schema (e.g. a sign-in service of another module). */
    public void addCapability(DFCapability capability) {
        capabilities.add(capability);
    }

    public ItemStore getStore() {
        return store;
    }

    public Dialect getDialect() {
        return dialect;
    }

    public DBMeta getMeta() {
        return meta;
    }

    /** The database schema the schema's tables are in. */
    public String getDBSchemaName() {
        return dbSchemaName;
    }

    /** The table name qualified with the default database schema. */
    public String qualified(String table) {
        return Dialect.qualify(dbSchemaName, table);
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public DatabasePlatform getDatabasePlatform() {
        return platform;
    }

    /** Runs DDL statements in order; SQL errors come as Spring data access exceptions. */
    public void ddl(String task, String... statements) {
        String current = null;
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            for (String sql : statements) {
                current = sql;
                st.executeUpdate(sql);
            }
        } catch (SQLException ex) {
            if (ex.getSQLState() != null && ex.getSQLState().startsWith("23") && dialect.getType() != DBType.DERBY) {
                throw new DataIntegrityViolationException(task + ": " + ex.getMessage(), ex);
            }
            throw new UncategorizedSQLException(task, current, ex);
        } finally {
            meta.clearCache();
        }
    }

    @Override
    public void addOperationChangeListener(ModelChangeListener listener) {
        modelListeners.add(listener);
    }

    @Override
    public void removeOperationChangeListener(ModelChangeListener listener) {
        modelListeners.remove(listener);
    }

    /** Tells the model change listeners about one change of the database objects or the schema record. */
    void fireModelChange(ModelChangeDescription.MetaDataType type, ModelChangeDescription.ChangeType change, Object oldItem,
            Object newItem) {
        List<ModelChangeDescription> list = Collections.singletonList(new ModelChangeDescription(type, change, oldItem, newItem));
        for (ModelChangeListener l : modelListeners) {
            l.operationChange(list);
        }
    }

    /** Announces a table or view made (old null) or dropped (new null). */
    void fireTableChange(DBTableInfo oldTable, DBTableInfo newTable) {
        fireModelChange(ModelChangeDescription.MetaDataType.SCHEMA_ITEM, oldTable == null ? ModelChangeDescription.ChangeType.CREATE
                : ModelChangeDescription.ChangeType.DELETE, oldTable, newTable);
    }

    /** Drops a table (or view) and announces it. */
    void dropTable(String dbSchema, String table, boolean view) {
        DBTableInfo old = meta.getTableInfo(dbSchema, table);
        ddl("Dropping " + table, (view ? "DROP VIEW " : "DROP TABLE ") + Dialect.qualify(dbSchema, table));
        if (old != null) {
            fireTableChange(old, null);
        }
    }

    /** Announces a table (or view) just made. */
    void tableCreated(String table) {
        DBTableInfo info = meta.getTableInfo(dbSchemaName, table);
        if (info != null) {
            fireTableChange(null, info);
        }
    }

    void checkOpen() {
        if (!valid) {
            throw new IllegalStateException("The schema " + getName() + " is closed");
        }
    }

    // ---- DFSchema -------------------------------------------------------------------------------

    @Override
    public DFContainer<DFEntity> getEntities() {
        return entities;
    }

    @Override
    public DFContainer<DFDataTree> getDataTrees() {
        return dataTrees;
    }

    @Override
    public DFContainer<DFRelationship> getRelationships() {
        return relationships;
    }

    @Override
    public DFContainer<DFScript> getScripts() {
        return scripts;
    }

    DBContainer<DFEntity> entities() {
        return entities;
    }

    DBContainer<DFRelationship> relationships() {
        return relationships;
    }

    DBContainer<DFDataTree> dataTrees() {
        return dataTrees;
    }

    DBContainer<DFScript> scripts() {
        return scripts;
    }

    @Override
    public DFSchemaDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public DFSchemaProvider getSchemaProvider() {
        return provider;
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public DFLockable getUserLockable() {
        return userLockable;
    }

    @Override
    public DFLockable getUserLockable(DFUserItem item) {
        // one per user item, so that several items can change at once (e.g. sharing a selection)
        return item == null ? userLockable : itemLockables.computeIfAbsent(item.getId(), id -> new DBLockable("user item " + id));
    }

    @Override
    public String getId() {
        return rec.id;
    }

    @Override
    public String getName() {
        return rec.get("name");
    }

    @Override
    public void setName(String name, DFEnvironmentRW env) {
        String old = getName();
        rec.set("name", name);
        store.update(rec);
        writeSchemaInfo();
        pcs.firePropertyChange("name", old, name);
    }

    /** The stored description of the schema (name, database schemas) for the schema lists. */
    SchemaInfo writeSchemaInfo() {
        SchemaInfo info = new SchemaInfo();
        info.setName(getName());
        List<String> names = new ArrayList<>();
        names.add(dbSchemaName);
        Collections.addAll(names, meta.getExtraSchemas());
        info.setDbSchemasNames(names);
        try (Connection c = dataSource.getConnection()) {
            ItemStore.writeSchemaRecord(c, rec.id, info);
            return info;
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot store the schema record: " + ex.getMessage(), ex);
        }
    }

    @Override
    public String getDescription() {
        return rec.get("description");
    }

    @Override
    public void setDescription(String description, DFEnvironmentRW env) {
        String old = getDescription();
        rec.set("description", description);
        store.update(rec);
        pcs.firePropertyChange("description", old, description);
    }

    ItemStore.Rec getRec() {
        return rec;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isPropertyEditable(String propertyName) {
        return valid;
    }

    @Override
    public Collection<? extends DFCapability> getCapabilities() {
        return Collections.unmodifiableList(capabilities);
    }

    @Override
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        pcs.firePropertyChange(name, oldValue, newValue);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    @Override
    public String toString() {
        return "DBSchema[" + getName() + "]";
    }

    // ---- closing and deleting -------------------------------------------------------------------

    /** Marks the schema and all its items invalid (each fires "valid" = false). */
    void close() {
        if (!valid) {
            return;
        }
        for (DFDataTree dt : dataTrees.getItems()) {
            ((DBDataTree) dt).invalidateAll();
        }
        for (DFEntity e : entities.getItems()) {
            ((DBEntity) e).invalidateAll();
        }
        relationships.invalidateAll();
        dataTrees.invalidateAll();
        entities.invalidateAll();
        scripts.invalidateAll();
        valid = false;
        pcs.firePropertyChange("valid", true, false);
        try {
            dataSource.close();
        } catch (SQLException ex) {
            // nothing to release
        }
    }

    /** Deletes the schema's records; with dropFrameworkTables also the framework's own tables. */
    void deleteAll(boolean dropFrameworkTables) {
        store.deleteSchema();
        if (dropFrameworkTables) {
            try (Connection c = dataSource.getConnection()) {
                ItemStore.dropTables(c);
            } catch (SQLException ex) {
                throw new UncategorizedSQLException("Deleting the schema tables", null, ex);
            }
        }
    }

    // ---- removing items -------------------------------------------------------------------------

    private void removeEntity(DFEntity entity, boolean db, DFEnvironmentRW env) {
        DBEntity e = (DBEntity) entity;
        for (DFRelationship rel : relationships.getItems()) {
            if (((DBRelationshipImpl) rel).uses(e)) {
                relationships.remove(rel, db, env);
            }
        }
        // the table goes first: when the database refuses, the entity stays as it was
        if (db && DBEntity.MARK_SQL.equals(e.getRec().get("mark"))) {
            dropTable(dbSchemaName, e.getTableName(), true);
        } else if (db && e.canDropTable()) {
            dropTable(dbSchemaName, e.getTableName(), false);
        }
        for (DFDataTree dt : dataTrees.getItems()) {
            if (dt.getRootVertex().getEntity() == e) {
                dataTrees.remove(dt, false, env);
            } else {
                ((DBDataTree) dt).removeVerticesOf(e, env);
            }
        }
        e.deleteChildren();
    }

    private void removeRelationship(DFRelationship relationship, boolean db, DFEnvironmentRW env) {
        DBRelationshipImpl rel = (DBRelationshipImpl) relationship;
        for (DFDataTree dt : dataTrees.getItems()) {
            ((DBDataTree) dt).removeEdgesOf(rel, env);
        }
        if (db) {
            rel.dropDbObjects();
        }
    }

    private void removeDataTree(DFDataTree dataTree, boolean db, DFEnvironmentRW env) {
        ((DBDataTree) dataTree).deleteChildren();
    }
}
