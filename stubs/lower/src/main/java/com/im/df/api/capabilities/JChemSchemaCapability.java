/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import java.util.Map;
import java.util.Set;

/** A schema that holds structure tables, with their structure property tables. */
public interface JChemSchemaCapability extends DBSchemaCapability {

    Set<String> getJChemPropertyTables(String dbSchema);

    void createJChemPropertyTable(String dbSchema, String tableName, Map<String, String> properties,
            DFEnvironmentRW env);

    void removeJChemPropertyTable(String dbSchema, String tableName, DFEnvironmentRW env);

    /** The structure tables registered in the property table. */
    Set<String> getAssociatedTables(SchemaQualifiedName propertyTable);

    boolean isJChemCartJChemBaseTable(String dbSchema, String tableName);
}
