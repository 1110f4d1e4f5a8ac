/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;

/** Helpers over data trees. */
public final class DFDataTrees {

    private DFDataTrees() {
    }

    /** Creates a data tree with the given name whose root vertex is the entity. */
    public static DFDataTree createDataTree(DFEntity rootEntity, String name, DFEnvironmentRW env) {
        return com.im.df.impl.db.NewTypes.createDataTree(rootEntity, name);
    }
}
