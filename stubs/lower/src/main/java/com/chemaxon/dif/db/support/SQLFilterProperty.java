/* Stand-in for the absent data framework's entity SQL filter (com.chemaxon.dif.db.support): only the members the IJC core module calls. */
package com.chemaxon.dif.db.support;

import com.im.df.api.ddl.DFItem;

/** The SQL filter (WHERE condition) an entity may carry. */
public final class SQLFilterProperty {

    private SQLFilterProperty() {
    }

    /** The item's SQL filter, or null when it has none. */
    public static String getFilterForItem(DFItem item) {
        return item instanceof com.im.df.impl.db.DBEntity ? ((com.im.df.impl.db.DBEntity) item).getRec().get("sqlFilter") : null;
    }
}
