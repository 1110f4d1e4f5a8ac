/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/** The database behind a schema: its tables, views, constraints and settings. */
public interface DBSchemaCapability extends DFCapability {

    DBType getDatabaseType();

    /** The database schema the schema lives in. */
    String getDefaultDBSchemaName();

    /** The further database schemas whose tables the schema may use. */
    String[] getExtraSchemas();

    void setExtraSchemas(List<String> schemas, DFEnvironmentRW env);

    /** All database schemas of the connection. */
    String[] getAllSchemas();

    String[] getAllTableNames(String dbSchema);

    /** The table or view, or null when it does not exist. */
    DBTableInfo getTableInfo(String dbSchema, String tableName);

    DBTableInfo getTableInfo(SchemaQualifiedName table);

    Collection<DBTableInfo> getAllViewInfos();

    Collection<SchemaQualifiedName> getConstraintNames();

    int getMaxIndexNameLength();

    /** Tables of the database schema that belong to the schema. */
    Set<String> getManagedTables(String dbSchema);

    /** The framework's own tables. */
    Set<String> getSystemTables();

    void removeTable(String dbSchema, String tableName, DFEnvironmentRW env);

    SchemaInfo.PerformanceMode getPerformanceMode();

    void setPerformanceMode(SchemaInfo.PerformanceMode mode, DFEnvironmentRW env);

    NullPositionAfterOrdering getNullPositionAfterOrdering();

    void setNullPositionAfterOrdering(NullPositionAfterOrdering position, DFEnvironmentRW env);

    /** Where sorting puts null values. */
    enum NullPositionAfterOrdering {
        ORDER_NULL_FIRST,
        ORDER_NULL_LAST,
        ORDER_NULL_BY_DB_DEFAULT
    }
}
