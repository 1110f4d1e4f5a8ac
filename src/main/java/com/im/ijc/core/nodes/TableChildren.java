/*
 * Supplies the keys of a folder of table nodes and keeps them current. Between addNotify and
 * removeNotify, the children listen to the EntityTableMapper, and each of its changes resets the
 * keys to its sorted table list. They also listen to the schema's ModelChanges, which make the
 * mapper refresh when a database table is created or dropped. The mapper rebuilds lazily and
 * reuses one TableInfo per qualified name. It pushes entity owners into those infos, which fire
 * owner changes to their nodes.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.tmp.ModelChangeListener;
import com.im.df.api.ddl.tmp.ModelChanges;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.nodes.Node;
import org.openide.util.ChangeSupport;
import org.openide.util.WeakListeners;

/**
 * Children of the Tables folder of the schema editor: one {@link SchemaTableNode} per database
 * table of the schema (the default database schema and the extra ones; the framework's system
 * tables left out), sorted by name. The {@link EntityTableMapper} tells which entity owns each
 * table; the keys are refreshed when tables are created or dropped and when entities change.
 */
public final class TableChildren extends ChildrenKeys<TableChildren.TableInfo> {

    private final DFSchema schema;
    private final EntityTableMapper mapper;
    /**
     * Strong reference to the listener that the mapper holds only weakly; it is set in addNotify
     * and cleared in removeNotify.
     */
    private ChangeListener mapperListener;
    /**
     * Non-null exactly while registered with the schema's ModelChanges, which keeps it from being
     * added twice.
     */
    private ModelChangeListener modelListener;

    public TableChildren(DFSchema schema, EntityTableMapper mapper) {
        this.schema = schema;
        this.mapper = mapper;
    }

    @Override
    protected Node[] createNodes(TableInfo key) {
        // The node gets the shared TableInfo, so it sees the owner changes the mapper fires into
        // it.
        return new Node[]{new SchemaTableNode(key)};
    }

    private void updateKeys() {
        // getAllTables may rebuild a stale mapping on the calling thread before the list is handed
        // over as keys.
        setKeysInEDT(mapper.getAllTables());
    }

    @Override
    protected void addNotify() {
        super.addNotify();
        // The first key list comes from this call, and later ones come from mapper change events.
        updateKeys();
        mapperListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // A listener left from an earlier addNotify, still weakly registered, does nothing.
                if (mapperListener == this) {
                    updateKeys();
                }
            }
        };
        // Registered weakly, tied to the mapperListener field, so the mapper does not keep these
        // children reachable once the field is cleared.
        mapper.addChangeListener(WeakListeners.change(mapperListener, mapper));

        // Without a ModelChanges capability, creating or dropping tables is not watched, and only
        // mapper changes update the keys.
        ModelChanges changes = DIFUtilities.findCapability(schema, ModelChanges.class);
        if (changes != null && modelListener == null) {
            modelListener = new ModelChangeListener() {
                @Override
                public void operationChange(List<ModelChangeDescription> descriptions) {
                    // A table created or dropped changes the list of tables.
                    for (ModelChangeDescription change : descriptions) {
                        if (change.getNewItem() instanceof DBTableInfo || change.getOldItem() instanceof DBTableInfo) {
                            // refresh rebuilds the mapping and fires a change that reaches
                            // mapperListener and resets the keys. One table change in the batch is
                            // enough, so the loop stops there.
                            mapper.refresh();
                            return;
                        }
                    }
                }
            };
            changes.addOperationChangeListener(modelListener);
        }
    }

    @Override
    protected void removeNotify() {
        // Clearing the field first makes any later event from the weak registration do nothing,
        // and lets the old listener be collected.
        mapperListener = null;
        if (modelListener != null) {
            ModelChanges changes = DIFUtilities.findCapability(schema, ModelChanges.class);
            changes.removeOperationChangeListener(modelListener);
            modelListener = null;
        }
        super.removeNotify();
    }

    /**
     * One database table of a schema and the item (entity) that owns it. The owner is known when
     * the info comes from an {@link EntityTableMapper}, which keeps it up to date and fires
     * {@link #PROP_OWNER}; otherwise it is null.
     */
    public static final class TableInfo {

        public static final String PROP_OWNER = "owner"; // NOI18N

        private final DFSchema schema;
        private final SchemaQualifiedName table;
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        /**
         * Read and written only under this object's lock.
         */
        private DFItem owner;

        public TableInfo(DFSchema schema, SchemaQualifiedName table) {
            this.schema = schema;
            this.table = table;
        }

        public DFSchema getSchema() {
            return schema;
        }

        public SchemaQualifiedName getTable() {
            return table;
        }

        /**
         * @return current database description of the table, or null if the schema has no
         *         database or the table no longer exists
         */
        public DBTableInfo getDfTableInfo() {
            // Looked up anew on each call rather than cached, so the result reflects the database
            // at call time.
            DBSchemaCapability db = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
            return db == null ? null : db.getTableInfo(table);
        }

        /**
         * @return the entity owning the table, or null if the table is not promoted
         */
        public synchronized DFItem getOwner() {
            return owner;
        }

        /**
         * The owner is swapped under the lock, but the event fires after the lock is released, so
         * listeners can call getOwner without blocking. Setting the same instance again, or null
         * over null, fires nothing.
         */
        void setOwner(DFItem owner) {
            DFItem old;
            synchronized (this) {
                old = this.owner;
                this.owner = owner;
            }
            if (old != owner) {
                pcs.firePropertyChange(PROP_OWNER, old, owner);
            }
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }

        @Override
        public String toString() {
            return table.toString();
        }
    }

    /**
     * Maps the tables of a schema to the entities built on them (through each entity's
     * {@link DBEntityCapability}). The same {@link TableInfo} instance stands for a table as long
     * as the mapper lives, so nodes stay stable; owners are updated when the schema's entities
     * change, and change listeners are told when the mapping was rebuilt.
     */
    public static final class EntityTableMapper implements PropertyChangeListener {

        private final DFSchema schema;
        private final ChangeSupport changeSupport = new ChangeSupport(this);
        /**
         * One TableInfo per qualified name, never removed during the mapper's life, so a table
         * that disappears and comes back gets the same instance. Only touched under the mapper
         * lock.
         */
        private final Map<SchemaQualifiedName, TableInfo> infos = new HashMap<>();
        private boolean ignoreViews;
        /** Null until the mapping is built, and after it became stale. */
        private List<TableInfo> allTables;
        /**
         * Replaced as a whole on each rebuild, never changed in place; empty until the first
         * build.
         */
        private Map<DFEntity, Collection<TableInfo>> entityTables = Collections.emptyMap();

        public EntityTableMapper(DFSchema schema) {
            this.schema = schema;
            // The schema holds the mapper only weakly, so the mapper does not live on merely
            // because the schema does.
            schema.addPropertyChangeListener(WeakListeners.propertyChange(this, schema));
        }

        /**
         * @param ignoreViews if true, database views are left out of {@link #getAllTables()}
         */
        public synchronized void setIgnoreViews(boolean ignoreViews) {
            if (this.ignoreViews != ignoreViews) {
                this.ignoreViews = ignoreViews;
                // Only marks the mapping stale; it is rebuilt on the next request, and no change
                // event fires here.
                allTables = null;
            }
        }

        /**
         * @return all tables of the schema sorted by qualified name
         */
        public List<TableInfo> getAllTables() {
            return ensureMapping();
        }

        /**
         * @return the tables the entity is built on, or null if it has none (no database entity)
         */
        public Collection<TableInfo> getTables(DFEntity entity) {
            // The mapping is built first if stale. An entity without a DBEntityCapability has no
            // entry, so it gives null.
            ensureMapping();
            synchronized (this) {
                return entityTables.get(entity);
            }
        }

        /**
         * Rebuilds the mapping from the database and the entities, and tells the listeners.
         */
        public void refresh() {
            // Only the stale mark is set under the lock, and the rebuild runs outside it.
            // Listeners are told after the rebuild, so they see the new list.
            synchronized (this) {
                allTables = null;
            }
            ensureMapping();
            changeSupport.fireChange();
        }

        void addChangeListener(ChangeListener l) {
            changeSupport.addChangeListener(l);
        }

        void removeChangeListener(ChangeListener l) {
            changeSupport.removeChangeListener(l);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            // A null property name stands for an unspecified change, so it is handled like a
            // change of the entities.
            if (name == null || "entities".equals(name)) { // NOI18N
                refresh();
            }
        }

        /**
         * Returns the cached list while it is valid. Otherwise it reads table names and the
         * entities' tables without holding the lock. It then takes the lock to resolve the names
         * to shared TableInfo objects and publish the new list and entity map. Finally it sets
         * each known info's owner after releasing the lock.
         */
        private List<TableInfo> ensureMapping() {
            boolean views;
            synchronized (this) {
                if (allTables != null) {
                    return allTables;
                }
                // The flag is copied under the lock, so the whole build uses one setting.
                views = !ignoreViews;
            }
            // The TreeSet sorts by the names' natural order and drops duplicates, which gives the
            // sorted, distinct list.
            Set<SchemaQualifiedName> names = new TreeSet<>();
            DBSchemaCapability db = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
            if (db != null) {
                List<String> dbSchemas = new ArrayList<>();
                // The default database schema comes first, then the extra ones. Without a database
                // capability the name set stays empty, and only entity tables get infos.
                dbSchemas.add(db.getDefaultDBSchemaName());
                Collections.addAll(dbSchemas, db.getExtraSchemas());
                // The framework's own tables are left out: dropping one would destroy the schema.
                Set<String> systemTables = db.getSystemTables();
                for (String dbSchema : dbSchemas) {
                    for (String tableName : db.getAllTableNames(dbSchema)) {
                        if (!systemTables.contains(tableName)) {
                            names.add(new SchemaQualifiedName(dbSchema, tableName));
                        }
                    }
                }
                Set<SchemaQualifiedName> viewNames = new TreeSet<>();
                for (DBTableInfo view : db.getAllViewInfos()) {
                    viewNames.add(new SchemaQualifiedName(view));
                }
                // Example: table names {A, V}, where V is also a view, give {A, V} with views and
                // {A} without them.
                if (views) {
                    names.addAll(viewNames);
                } else {
                    names.removeAll(viewNames);
                }
            }

            // The entities' tables are read before the lock is taken: the framework may fire
            // events of its own meanwhile.
            Map<DFEntity, DBTableInfo[]> entityDbTables = new LinkedHashMap<>();
            for (DFEntity entity : schema.getEntities().getItems()) {
                DBEntityCapability cap = DIFUtilities.findCapability(entity, DBEntityCapability.class);
                if (cap != null) {
                    entityDbTables.put(entity, cap.getTableInfos());
                }
            }

            Map<DFEntity, Collection<TableInfo>> newEntityTables = new LinkedHashMap<>();
            Map<TableInfo, DFEntity> owners = new HashMap<>();
            List<TableInfo> tables = new ArrayList<>(names.size());
            List<TableInfo> known;
            synchronized (this) {
                for (SchemaQualifiedName name : names) {
                    // getInfo reuses infos from earlier builds, so existing nodes keep their keys.
                    tables.add(getInfo(name));
                }
                for (Map.Entry<DFEntity, DBTableInfo[]> e : entityDbTables.entrySet()) {
                    Collection<TableInfo> entityInfos = new ArrayList<>();
                    for (DBTableInfo ti : e.getValue()) {
                        // Entity tables get infos even when they are not among the names, for
                        // example views left out, so they carry an owner without being listed.
                        TableInfo info = getInfo(new SchemaQualifiedName(ti));
                        entityInfos.add(info);
                        // A table shared by several entities belongs to the first of them.
                        if (!owners.containsKey(info)) {
                            owners.put(info, e.getKey());
                        }
                    }
                    newEntityTables.put(e.getKey(), entityInfos);
                }
                // The entity map and the list are published together under the lock, so readers
                // never mix a new build with an old one.
                entityTables = newEntityTables;
                allTables = Collections.unmodifiableList(tables);
                // Snapshot of every info ever made, including tables no longer listed. Those get a
                // null owner below, because owners has no entry for them.
                known = new ArrayList<>(infos.values());
            }
            // Owners are set outside the lock, since that fires events to the nodes.
            for (TableInfo info : known) {
                // owners.get gives null for tables no entity uses, which clears an owner that went
                // away.
                info.setOwner(owners.get(info));
            }
            return Collections.unmodifiableList(tables);
        }

        /**
         * Must run with the mapper lock held, since infos is a plain HashMap.
         */
        private TableInfo getInfo(SchemaQualifiedName name) {
            TableInfo info = infos.get(name);
            if (info == null) {
                info = new TableInfo(schema, name);
                infos.put(name, info);
            }
            return info;
        }
    }
}
