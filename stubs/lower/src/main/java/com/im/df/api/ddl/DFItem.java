/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import java.beans.PropertyChangeListener;
import java.util.Collection;

/** An item of a schema (entity, field, data tree, view, list...). Fires property changes by name. */
public interface DFItem {

    String getId();

    String getName();

    void setName(String name, DFEnvironmentRW env);

    String getDescription();

    void setDescription(String description, DFEnvironmentRW env);

    boolean isValid();

    boolean isPropertyEditable(String propertyName);

    Collection<? extends DFCapability> getCapabilities();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /** A lasting, comparable reference to an item. */
    interface Handle<T extends DFItem> {
    }
}
