/*
 * Holds one sort preference per schema, shared by every view of that schema, and offers the
 * comparators used to order schema items and columns. getSchemaItemSort lazily creates the
 * instance for a schema in a weak map. The instance reads its stored value from module preferences
 * under a key made from the class name and the schema id, with ALPHABETICALLY as the default.
 * setSortType writes a new value back and notifies registered listeners; sortDFItems and
 * sortColumns sort the given list in place.
 */
package com.im.ijc.core.nodes;

import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.ijcs.api.ddl.JChemCols;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.openide.util.NbPreferences;

/**
 * Keeps tracks of the sorting preference of a schema's items (entities and such). It stores
 * the information into NbPreferences.
 *
 *
 */
public final class SchemaItemSort {

    /**
     * Weak keys let an entry go once its schema is no longer reachable. Instances hold only the
     * schema id, not the schema.
     */
    private static final Map<DFSchema, SchemaItemSort> schemaToSort = new WeakHashMap<DFSchema, SchemaItemSort>();
    public static final String SORT_TYPE_PROPERTY = "sortType";
    public enum SortType {
        ALPHABETICALLY,
        UNSORTED
    }
    public void setSortType(SortType newSortType) {
        PropertyChangeEvent pce = null;
        // The event is prepared under the lock but fired after it is released, so listeners never
        // run while holding this monitor. Setting the current value again stores and fires
        // nothing.
        synchronized(this) {
            if (sortType != newSortType) {
                SortType oldSortType = sortType;
                this.sortType = newSortType;
                setPref(prefName, newSortType);
                pce = new PropertyChangeEvent(this, SORT_TYPE_PROPERTY, oldSortType, newSortType);

            }
        }
        if (pce != null) {
            changeSupport.firePropertyChange(pce);
        }
    }
    public SortType getSortType() {
        return sortType;
    }
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public static void sortDFItems(List<? extends DFItem> items) {
        Collections.sort(items, new ComparatorImpl());
    }

    public static void sortColumns(List<ColumnChildren.ColumnInfo> col) {
         Collections.sort(col, new Comparator<ColumnChildren.ColumnInfo>(){

            // Columns fall into two groups by JChemCols.isJChemColumn. Within a group, names
            // compare case-insensitively, and JChem columns come after all others. For two
            // non-JChem columns "b" and "A", "A" sorts first.
            public int compare(ColumnChildren.ColumnInfo o1, ColumnChildren.ColumnInfo o2) {
                String n1 = o1.getColumnInfo().getColumnName();
                String n2 = o2.getColumnInfo().getColumnName();
                boolean n1cd = JChemCols.isJChemColumn(n1);
                boolean n2cd = JChemCols.isJChemColumn(n2);
                if ((!n1cd && !n2cd) || (n1cd && n2cd)) {
                    return n1.compareToIgnoreCase(n2);
                } else if (n1cd) {
                    return 1;
                } else {
                    return -1;
                }
            }
         });
    }

    public static SchemaItemSort getSchemaItemSort(DFSchema schema) {
        // All access to the cache goes through this lock, so two callers get the same instance for
        // one schema.
        synchronized(schemaToSort) {
            SchemaItemSort sort = schemaToSort.get(schema);
            if (sort == null) {
                 sort = new SchemaItemSort(schema.getId());
                 schemaToSort.put(schema, sort);
            }
            return sort;
        }
    }
    private final String prefName;


    private SortType sortType;


    private SchemaItemSort(String schemaId) {
        // For schema id S1 the key is com.im.ijc.core.nodes.SchemaItemSort.S1.
        this.prefName = String.format("%s.%s", SchemaItemSort.class.getName(), schemaId);
        sortType = getPref(prefName);
    }
    private void setPref(String pref, SortType value) {
        NbPreferences.forModule(SchemaItemSort.class).put(pref, value.toString());
    }
    private SortType getPref(String pref) {
        String st = NbPreferences.forModule(SchemaItemSort.class).get(pref, SortType.ALPHABETICALLY.toString());
        // The stored text must match a constant name exactly; otherwise valueOf throws
        // IllegalArgumentException.
        return SortType.valueOf(st);
    }
    /**
     * Drops all cached instances, so the next lookup reloads each preference from storage.
     */
    protected static void clear() {
        schemaToSort.clear();
    }
    /**
     * Orders items by name, ignoring case.
     */
    private static class ComparatorImpl implements Comparator<DFItem> {

        public int compare(DFItem o1, DFItem o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
        
    }
}
