/*
 * Builds the child nodes that list a database table's columns, and tracks which data-model field
 * owns each column. FieldColumnMapper reads the table's columns and the owning entity's fields. It
 * matches each field's declared columns by name, ignoring case, and stores the result in
 * unmodifiable maps that it swaps in under its own lock. When a later rebuild changes the mapping,
 * it notifies its DBSchemaChangeListener instances. ColumnChildren is registered weakly while its
 * node is expanded and answers every notice by recomputing its keys. Each key is a ColumnInfo that
 * becomes one SchemaFieldNode, in table order unless the schema's sort setting asks for
 * alphabetical order.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.commons.util.CaseInsensitiveMap;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

public final class ColumnChildren extends ChildrenKeys<ColumnChildren.ColumnInfo> implements DBSchemaChangeListener {
    private final TableChildren.TableInfo table;
    private final DFItemColumnMap columnMapper;
    /**
     * Set in addNotify and cleared in removeNotify; the anonymous listener compares itself with
     * this field, so a weak registration that outlives removeNotify stops doing anything.
     */
    private PropertyChangeListener sortListener;
    /**
     * Kept so that removeNotify can unregister exactly the weak wrapper that addNotify added.
     */
    private DBSchemaChangeListener mapperListener;

    ColumnChildren(TableChildren.TableInfo table) {
        this.table = table;
        // With no mapper supplied, a FieldColumnMapper is built for the table, so column ownership
        // comes from the fields of the table's owner.
        columnMapper = new FieldColumnMapper(table);
    }

    ColumnChildren(TableChildren.TableInfo table, DFItemColumnMap mapper) {
        this.table = table;
        columnMapper = mapper;
    }

    @Override
    protected Node[] createNodes(ColumnInfo key) {
        SchemaFieldNode f = new SchemaFieldNode(key, table.getSchema());
        return new Node[]{f};
    }

    /**
     * Copies the mapper's column list before sorting, because getAllColumns can hand back the
     * mapper's own unmodifiable list.
     */
    private void updateKeys() {
        if (table != null) {
            SchemaItemSort sort = SchemaItemSort.getSchemaItemSort(table.getSchema());
            List<ColumnInfo> cols = new ArrayList<ColumnInfo>(columnMapper.getAllColumns());
            if (sort.getSortType() == SchemaItemSort.SortType.ALPHABETICALLY) {
                SchemaItemSort.sortColumns(cols);
            }
            setKeysInEDT(cols);
        } else {
            setKeysInEDT(Collections.<ColumnInfo>emptySet());
        }
    }

    @Override
    protected void addNotify() {
        super.addNotify();
        // Keys are filled before the listener is attached; the getAllColumns call inside
        // updateKeys also triggers the mapper's first lazy build, which fires no event anyway.
        updateKeys();
        columnMapper.addDBSchemaChangeListener(mapperListener = (DBSchemaChangeListener) WeakListeners.create(DBSchemaChangeListener.class, this,
                columnMapper)); // do not reference the node
        sortListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (sortListener == this) {
                    updateKeys();
                }
            }

        };
        // The sort setting belongs to the schema, so switching between table order and
        // alphabetical order rebuilds the keys through the listener above.
        SchemaItemSort sort = SchemaItemSort.getSchemaItemSort(table.getSchema());
        sort.addPropertyChangeListener(WeakListeners.propertyChange(sortListener, sort));
    }

    public void removeNotify() {
        // Clearing the field makes the sort listener inert, even though its weak registration on
        // the sort object stays in place.
        sortListener = null;
        columnMapper.removeDBSchemaChangeListener(mapperListener);
        super.removeNotify();
    }

    /**
     * Both kinds of mapper notice are handled the same way: the full key list is rebuilt, and
     * ColumnInfo objects the mapper reused across its rebuild come back as the same keys.
     */
    public void mappingChanged(DBSchemaChangeEvent ev) {
        updateKeys();
    }

    public void contentsChanged(DBSchemaChangeEvent ev) {
        updateKeys();
    }

    /**
     * One column of the table plus the model item that claims it; the mapper reuses the same
     * instance across rebuilds and only replaces its DBColInfo and owner, so listeners attached
     * here survive schema changes.
     */
    public static class ColumnInfo {
        public static final String PROP_OWNER = "owner";
        private DFSchema schema;
        private TableChildren.TableInfo table;
        private DBColInfo columnInfo;
        private DFItem owner;
        private PropertyChangeSupport changeSupport;

        ColumnInfo(TableChildren.TableInfo ti, DBColInfo ci) {
            table = ti;
            schema = ti.getSchema();
            columnInfo = ci;
        }

        public DFSchema getSchema() {
            return schema;
        }

        public TableChildren.TableInfo getTableInfo() {
            return table;
        }

        /**
         * The support object is created with the first listener, so owner changes before that
         * point notify nobody.
         */
        public void addPropertyChangeListener(PropertyChangeListener l) {
            if (changeSupport == null) {
                changeSupport = new PropertyChangeSupport(this);
            }
            changeSupport.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            if (changeSupport != null) {
                changeSupport.removePropertyChangeListener(l);
            }
        }

        public DBColInfo getColumnInfo() {
            return columnInfo;
        }

        public void setColumnInfo(DBColInfo columnInfo) {
            this.columnInfo = columnInfo;
        }

        public DFItem getOwner() {
            return owner;
        }

        /**
         * Fires PROP_OWNER only when the owner reference changes: moving from field A to field B
         * notifies with old A and new B, while setting A again is silent.
         */
        public void setOwner(DFItem owner) {
            DFItem old = this.owner;
            this.owner = owner;
            if (old != owner && changeSupport != null) {
                changeSupport.firePropertyChange(PROP_OWNER, old, owner);
            }
        }

        public boolean isMapped() {
            return owner != null;
        }
    }

    /**
     * Extends Node.Cookie so that a node can expose a mapper through its cookie set.
     */
    public interface DFItemColumnMap extends Node.Cookie {
        public TableChildren.TableInfo getTableInfo();

        public void addDBSchemaChangeListener(DBSchemaChangeListener listener);

        public void removeDBSchemaChangeListener(DBSchemaChangeListener listener);

        public Map<String, ColumnInfo> getColumnMap();

        public Collection<ColumnInfo> getAllClaimedColumns();

        public Collection<ColumnInfo> getColumns(DFItem owner);

        public DFItem getOwner(String column);

        public List<ColumnInfo> getAllColumns();
    }

    /**
     * Listens to the owning entity and to its fields, so changes to the field list or to one
     * field's columns trigger a remap.
     */
    static class FieldColumnMapper implements DFItemColumnMap, PropertyChangeListener {
        private TableChildren.TableInfo tableInfo;
        /**
         * Starts as the shared empty-map instance, which serves as a not-built-yet marker:
         * initialize and updateFields compare against it by identity, and a rebuild that publishes
         * a result replaces it with a new unmodifiable map.
         */
        private Map<String, ColumnInfo> columnMap = Collections.emptyMap();
        /**
         * Cached union of the claimed columns, reset to null whenever a rebuild publishes a new
         * mapping.
         */
        private Set<ColumnInfo> allColumns;
        private Map<DFItem, Collection<ColumnInfo>> fieldColumnMap = Collections.emptyMap();
        private List<DBSchemaChangeListener> listeners = new ArrayList<DBSchemaChangeListener>();
        /**
         * Fields this mapper already listens to, so that updateFields adds a weak listener only to
         * fields that are new since the previous pass.
         */
        private Set<DFItem> registeredItems = new HashSet<DFItem>();
        private List<ColumnInfo> orderedColumns = Collections.emptyList();
        /**
         * Guarded by this object's monitor; updateColumnMapping uses it to restart a rebuild that
         * another call interrupted.
         */
        private boolean updating;

        public FieldColumnMapper(TableChildren.TableInfo tableInfo) {
            this.tableInfo = tableInfo;
        }

        /**
         * The getters call this first, so the first query builds the mapping; while columnMap is
         * still the marker, for example when the table has no DB table info, each query tries
         * again.
         */
        private void initialize() {
            if (columnMap == Collections.EMPTY_MAP) {
                updateFields();
            }
        }

        private ColumnInfo createColumnInfo(TableChildren.TableInfo ti, DBColInfo ci) {
            return new ColumnInfo(ti, ci);
        }

        public DFItem getOwner(String column) {
            initialize();
            ColumnInfo info = columnMap.get(column);
            // The map is case-insensitive, so "mol_id" finds the entry stored under "MOL_ID".
            return info.getOwner();
        }

        public Collection<ColumnInfo> getColumns(DFItem owner) {
            initialize();
            Collection<ColumnInfo> col = fieldColumnMap.get(owner);
            // Items that claim no column get an empty set rather than null.
            return col != null ? col : Collections.<ColumnInfo>emptySet();
        }

        public TableChildren.TableInfo getTableInfo() {
            return tableInfo;
        }

        public Map<String, ColumnInfo> getColumnMap() {
            initialize();
            return columnMap;
        }

        /**
         * The union is computed outside the lock; if two threads race, the first result stored
         * becomes the cache, while each caller still gets the set it built.
         */
        public Collection<ColumnInfo> getAllClaimedColumns() {
            synchronized (this) {
                if (allColumns != null) {
                    return allColumns;
                }
            }
            initialize();
            Set<ColumnInfo> result = new HashSet<ColumnInfo>();
            for (Collection<ColumnInfo> c : fieldColumnMap.values()) {
                result.addAll(c);
            }
            synchronized (this) {
                if (allColumns == null) {
                    allColumns = result;
                }
            }
            return result;
        }

        /**
         * Rebuilds the name-to-column and item-to-columns maps from scratch and publishes them
         * only if they differ from the current ones.
         */
        private void updateColumnMapping() {
            for (;;) {
                synchronized (this) {
                    // A call that finds a rebuild already running clears the flag and returns; the
                    // running rebuild sees the cleared flag before publishing and starts over, so
                    // the published result is computed from the newer state.
                    if (updating) {
                        updating = false;
                        return;
                    }
                    updating = true;
                }
                Map<String, ColumnInfo> byName = new CaseInsensitiveMap();
                Map<String, ColumnInfo> unmatched = new CaseInsensitiveMap();
                Map<DFItem, Collection<ColumnInfo>> newFieldMap =
                        new HashMap<DFItem, Collection<ColumnInfo>>();
                DBTableInfo dfTableInfo = tableInfo.getDfTableInfo();
                // Without DB table info nothing can be matched, so the flag is released and the
                // old maps stay as they are.
                if (dfTableInfo == null) {
                    synchronized (this) { updating = false; }
                    return;
                }
                List<DBColInfo> cols = dfTableInfo.getColumns();
                List<DFField> fields = Collections.emptyList();
                List<ColumnInfo> orderedList = new LinkedList<ColumnInfo>();
                DFItem tOwner = tableInfo.getOwner();
                if (tOwner instanceof DFEntity) {
                    fields = ((DFEntity) tOwner).getFields().getItems();
                }
                for (DBColInfo info : cols) {
                    // Existing ColumnInfo objects are looked up by upper-cased name and only
                    // receive the new DBColInfo, which keeps node keys and their listeners stable;
                    // columns new to the table get fresh objects.
                    ColumnInfo old = columnMap.get(info.getColumnName().toUpperCase());
                    if (old == null) {
                        old = createColumnInfo(tableInfo, info);
                    } else {
                        old.setColumnInfo(info);
                    }
                    // orderedList keeps the table's own column order for getAllColumns, while
                    // byName serves lookups by name.
                    orderedList.add(old);
                    byName.put(old.getColumnInfo().getColumnName().toUpperCase(), old);
                }
                unmatched.putAll(byName);
                // Fields without a DBFieldCapability own no columns; for each listed column that
                // exists in the table, the field becomes its owner, so a field that lists two
                // existing columns ends up with a list of two.
                for (DFField fld : fields) {
                    DBFieldCapability cap = null;
                    cap = DIFUtilities.findCapability(fld,
                            DBFieldCapability.class);
                    if (cap == null) {
                        continue;
                    }
                    List<DBFieldCapability.DBColumn> fieldCols = cap.getColumns();
                    for (DBFieldCapability.DBColumn c : fieldCols) {
                        ColumnInfo ci = byName.get(c.getColumnName().toUpperCase());
                        if (ci != null) {
                            unmatched.remove(c.getColumnName());
                            // setOwner fires PROP_OWNER on the ColumnInfo right away, before the
                            // new maps are published below.
                            ci.setOwner(fld);
                            Collection<ColumnInfo> fldCols = newFieldMap.get(fld);
                            if (fldCols == null) {
                                newFieldMap.put(fld, fldCols = new ArrayList<ColumnInfo>());
                            }
                            fldCols.add(ci);
                        }
                    }
                }
                Collection<ColumnInfo> obsoletes = new ArrayList<ColumnInfo>(unmatched.values());
                obsoletes.removeAll(newFieldMap.values());
                if (!obsoletes.isEmpty()) {
                    // no owner
                    for (ColumnInfo oi : obsoletes) {
                        // Columns still left in the unmatched set have their owner cleared.
                        oi.setOwner(null);
                    }
                }
                boolean init = false, changed = false, contents = false;
                synchronized (this) {
                    // Another call cleared the flag while this pass was working, so the loop runs
                    // the whole rebuild again.
                    if (!updating) {
                        continue;
                    }
                    if (!columnMap.equals(byName) || !fieldColumnMap.equals(newFieldMap)) {
                        // contents is true when the set of owning items changed, not just the
                        // columns they own, and it selects contentsChanged over mappingChanged.
                        contents = !fieldColumnMap.keySet().equals(newFieldMap.keySet());
                        // The first publication replaces the empty-map marker and fires no event,
                        // because it happens lazily inside a getter.
                        init = columnMap == Collections.EMPTY_MAP;
                        allColumns = null;
                        columnMap = Collections.unmodifiableMap(byName);
                        fieldColumnMap = Collections.unmodifiableMap(newFieldMap);
                        orderedColumns = Collections.unmodifiableList(orderedList);
                        changed = true;
                    }
                    updating = false;
                }
                // Listeners are called only after the lock has been released.
                if (changed && !init) {
                    fireChanged(contents);
                }
                return;
            }
        }

        public List<ColumnInfo> getAllColumns() {
            initialize();
            return orderedColumns;
        }

        public void removeDBSchemaChangeListener(DBSchemaChangeListener l) {
            synchronized (this) {
                listeners.remove(l);
            }
        }

        public void addDBSchemaChangeListener(DBSchemaChangeListener l) {
            synchronized (this) {
                listeners.add(l);
            }
        }

        /**
         * Copies the listener list under the lock and calls the copies outside it, so a listener
         * may add or remove listeners while it is being notified.
         */
        private void fireChanged(boolean contents) {
            DBSchemaChangeListener[] ll;
            synchronized (this) {
                if (listeners.isEmpty()) {
                    return;
                }
                ll = listeners.toArray(new DBSchemaChangeListener[listeners.size()]);
            }
            DBSchemaChangeEvent ev = new DBSchemaChangeEvent(this);
            for (DBSchemaChangeListener l : ll) {
                if (contents) {
                    l.contentsChanged(ev);
                } else {
                    l.mappingChanged(ev);
                }
            }
        }

        /**
         * Re-reads the owning entity's fields, listens weakly to the entity on the first build and
         * to each field not seen before, then remaps.
         */
        private void updateFields() {
            Set<DFItem> regs = new HashSet<DFItem>();
            DFEntity ety = (DFEntity) tableInfo.getOwner();
            List<DFField> fields = Collections.emptyList();
            if (ety != null) {
                synchronized (this) {
                    if (columnMap == Collections.EMPTY_MAP) {
                        ety.addPropertyChangeListener(WeakListeners.propertyChange(this, ety));
                    }
                }
                fields = ety.getFields().getItems();
            }
            for (DFField f : fields) {
                if (!registeredItems.contains(f)) {
                    f.addPropertyChangeListener(WeakListeners.propertyChange(this, f));
                }
                regs.add(f);
            }
            synchronized (this) {
                // Replacing the set drops fields that have left the entity, so a field that comes
                // back later is registered again.
                registeredItems = regs;
            }
            updateColumnMapping();
        }

        private void updateOwner() {
            updateFields();
        }

        /**
         * A change to the table's owner or to the entity's field list needs new field listeners,
         * so it goes through updateFields; a change to one field's columns only needs a remap.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getSource() == tableInfo && "owner".equals(evt
                    .getPropertyName())) {
                updateOwner();
            } else if (tableInfo.getOwner() != null && evt.getSource() == tableInfo
                    .getOwner() && "fields"
                    .equals(evt.getPropertyName())) {
                updateFields();
            } else if (evt.getSource() instanceof DFField && "columns"
                    .equals(evt.getPropertyName())) {
                updateColumnMapping();
            }
        }
    }

}
