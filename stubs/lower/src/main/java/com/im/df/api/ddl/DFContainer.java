/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFNewType;
import java.util.List;

/** The items of one kind a parent item holds, and the types of new items it can create. */
public interface DFContainer<T extends DFItem> {

    List<T> getItems();

    List<String> getAllItemIds();

    T findItemById(String id);

    T findItemByName(String name);

    List<DFNewType<T>> getNewTypes();

    void setItemsOrder(List<T> items, DFEnvironmentRW env);

    void remove(T item, boolean removeDbArtifacts, DFEnvironmentRW env);
}
