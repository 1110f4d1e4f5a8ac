/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFCapability;

/** An entity stored in database tables. */
public interface DBEntityCapability extends DFCapability {

    /** The tables of the entity; the first one is the main table. */
    DBTableInfo[] getTableInfos();

    String getTableName();

    /** Whether the entity's table may be dropped together with the entity. */
    boolean canDrop();
}
