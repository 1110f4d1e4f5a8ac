/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;
import java.util.Collection;
import java.util.List;

/**
 * A kind of item that a container can create (a field type, an entity type, a list...). Its
 * options are filled in first, then {@link #create} makes the item(s).
 */
public interface DFNewType<T> {

    String getName();

    /** The type key of the items it creates (compared with the item type of existing items). */
    String getType();

    /** The capability interfaces the created items have. */
    List<Class> getCapabilityTypes();

    DFNewTypeOptions getOptions();

    boolean isForAddingExistingItem();

    boolean isForCreatingSingleItem();

    Collection<T> create(DFEnvironmentRW env);
}
