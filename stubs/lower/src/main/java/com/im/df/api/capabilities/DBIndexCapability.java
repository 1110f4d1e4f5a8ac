/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import java.util.List;

/** Database indexes of a schema. */
public interface DBIndexCapability extends DFCapability {

    /** The existing index of the table over exactly these columns, or null. */
    DBIndexInfo findIndex(DBTableInfo table, List<String> columnNames);

    /**
     * @param type "UNIQUE" or null
     * @param ascending one flag per column
     */
    void createIndex(String indexName, String type, DBTableInfo table, List<String> columnNames,
            List<Boolean> ascending, DFEnvironmentRW env);

    boolean canBeDropped(DBIndexInfo index);

    void dropIndex(DBIndexInfo index, DFEnvironmentRW env);

    boolean canBeRebuilded(DBIndexInfo index);

    void rebuildIndex(DBIndexInfo index, DFEnvironmentRW env);
}
