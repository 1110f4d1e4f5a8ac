/* Stand-in for the absent data framework's new-type helpers (com.chemaxon.dif.db.api.field.newtype): only the members the IJC core module calls. */
package com.chemaxon.dif.db.api.field.newtype;

import com.im.commons.db.ddl.DBColInfo;
import com.im.df.api.support.DFNewTypeWellKnownOptions.ExistingDBField;

public final class NTUtils {

    private NTUtils() {
    }

    /** How well the new type's options fit one existing column; 0 or below means not at all. */
    public static float getPriorityForColumn(ExistingDBField options, DBColInfo column) {
        return options.supportsColumn(new DBColInfo[]{column});
    }
}
