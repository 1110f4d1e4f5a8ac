/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * The items of one kind under a parent. Every getter returns a fresh list. Changes fire the
 * container's property (e.g. "entities", "fields") on the parent.
 */
public final class DBContainer<T extends DFItem> implements DFContainer<T> {

    /** Removes an item: its database objects (when asked) and whatever depends on it. */
    public interface Remover<T> {

        void remove(T item, boolean removeDbArtifacts, DFEnvironmentRW env);
    }

    private final DBSchema schema;
    private final Firing owner;
    private final String property;
    private final List<T> items = new CopyOnWriteArrayList<>();
    private final Supplier<List<DFNewType<T>>> newTypes;
    private final Remover<T> remover;

    /** Fires a property change on the container's parent. */
    public interface Firing {

        void firePropertyChange(String name, Object oldValue, Object newValue);
    }

    public DBContainer(DBSchema schema, Firing owner, String property, Supplier<List<DFNewType<T>>> newTypes, Remover<T> remover) {
        this.schema = schema;
        this.owner = owner;
        this.property = property;
        this.newTypes = newTypes;
        this.remover = remover;
    }

    @Override
    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public List<String> getAllItemIds() {
        List<String> ids = new ArrayList<>();
        for (T item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Override
    public T findItemById(String id) {
        for (T item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public T findItemByName(String name) {
        for (T item : items) {
            if (item.getName() != null && item.getName().equals(name)) {
                return item;
            }
        }
        for (T item : items) {
            if (item.getName() != null && item.getName().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    /** The names of the items (for the "name taken" checks of new type options). */
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (T item : items) {
            names.add(item.getName());
        }
        return names;
    }

    @Override
    public List<DFNewType<T>> getNewTypes() {
        return new ArrayList<>(newTypes.get());
    }

    @Override
    public void setItemsOrder(List<T> order, DFEnvironmentRW env) {
        List<T> old = getItems();
        List<T> sorted = new ArrayList<>();
        for (T item : order) {
            if (items.contains(item) && !sorted.contains(item)) {
                sorted.add(item);
            }
        }
        for (T item : items) {
            if (!sorted.contains(item)) {
                sorted.add(item);
            }
        }
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i) instanceof DBItem) {
                DBItem it = (DBItem) sorted.get(i);
                it.getRec().pos = i;
                schema.getStore().update(it.getRec());
            }
        }
        items.clear();
        items.addAll(sorted);
        owner.firePropertyChange(property, old, getItems());
    }

    @Override
    public void remove(T item, boolean removeDbArtifacts, DFEnvironmentRW env) {
        if (!items.contains(item)) {
            return;
        }
        remover.remove(item, removeDbArtifacts, env);
        List<T> old = getItems();
        items.remove(item);
        schema.getStore().delete(item.getId());
        if (item instanceof DBItem) {
            ((DBItem) item).invalidate();
        }
        owner.firePropertyChange(property, old, getItems());
    }

    /** Adds a loaded item without storing or firing. */
    void load(T item) {
        items.add(item);
    }

    /** Stores a new item at the end and fires. */
    public void addNew(T item) {
        List<T> old = getItems();
        if (item instanceof DBItem) {
            DBItem it = (DBItem) item;
            it.getRec().pos = items.size();
            schema.getStore().insert(it.getRec());
        }
        items.add(item);
        owner.firePropertyChange(property, old, getItems());
    }

    /** Marks every item invalid (the schema closes). */
    void invalidateAll() {
        for (T item : items) {
            if (item instanceof DBItem) {
                ((DBItem) item).invalidate();
            }
        }
    }
}
