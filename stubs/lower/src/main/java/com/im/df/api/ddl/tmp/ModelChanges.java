/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl.tmp;

import com.im.df.api.ddl.DFCapability;

public interface ModelChanges extends DFCapability {

    void addOperationChangeListener(ModelChangeListener listener);

    void removeOperationChangeListener(ModelChangeListener listener);
}
