/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import java.util.EventListener;

public interface DFEntityDataListener extends EventListener {

    void rowsAdded(DFEntityDataEvent evt);

    void rowsDeleted(DFEntityDataEvent evt);

    void rowsUpdated(DFEntityDataEvent evt);
}
