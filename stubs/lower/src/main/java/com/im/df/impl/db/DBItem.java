/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFItem;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base of the items of a schema kept in a database: one stored record each; fires changes by name. */
public abstract class DBItem implements DFItem, DBContainer.Firing {

    protected final DBSchema schema;
    protected final ItemStore.Rec rec;
    protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    protected final List<DFCapability> capabilities = new CopyOnWriteArrayList<>();
    protected final XAttrs xattrs;
    private volatile boolean valid = true;

    protected DBItem(DBSchema schema, ItemStore.Rec rec) {
        this.schema = schema;
        this.rec = rec;
        this.xattrs = new XAttrs(rec, this::save);
        capabilities.add(xattrs);
    }

    /** Adds a capability to the item while it is open (e.g. a service of another module). */
    public void addCapability(DFCapability capability) {
        capabilities.add(capability);
    }

    /** Takes a capability added by another module away again (e.g. the owner's one once an item is handed over). */
    public void removeCapability(DFCapability capability) {
        capabilities.remove(capability);
    }

    public ItemStore.Rec getRec() {
        return rec;
    }

    public DBSchema getDBSchema() {
        return schema;
    }

    protected void save() {
        schema.getStore().update(rec);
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
        save();
        pcs.firePropertyChange("name", old, name);
    }

    @Override
    public String getDescription() {
        return rec.get("description");
    }

    @Override
    public void setDescription(String description, DFEnvironmentRW env) {
        String old = getDescription();
        rec.set("description", description);
        save();
        pcs.firePropertyChange("description", old, description);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    /** The item is gone (removed, or its schema closed): fires "valid" = false. */
    public void invalidate() {
        if (valid) {
            valid = false;
            pcs.firePropertyChange("valid", true, false);
        }
    }

    @Override
    public boolean isPropertyEditable(String propertyName) {
        return valid && !schema.getLockable().isLockedForever();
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
        return getClass().getSimpleName() + "[" + getName() + "]";
    }
}
