/* Stand-in for the absent data framework's schema persistence (com.chemaxon.dif.db.api.schema): only the members the IJC core module calls. */
package com.chemaxon.dif.db.api.schema;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDto;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFCapability;

import java.util.ArrayList;
import java.util.Collection;

/** Reads and writes the schema records kept in a database; also a capability of an open schema. */
public class DBSchemaPersistence implements DFCapability {

    private final DatabasePlatform platform;

    public DBSchemaPersistence(DatabasePlatform platform) {
        this.platform = platform;
    }

    public DatabasePlatform getDatabasePlatform() {
        return platform;
    }

    /** Every schema recorded in the database. */
    public Collection<IjcSchemaDto> getAllSchemas(DFEnvironmentRO env) {
        return new ArrayList<>(IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).getAllSchemas().values());
    }

    /** Creates the records of a new, empty schema and returns its id. */
    public String createEmptySchema(String schemaId, String schemaName, String description,
            String jchemPropertyTable, DFEnvironmentRO env) {
        return com.im.df.impl.db.ItemStore.createEmptySchema(platform, schemaId, schemaName, description, jchemPropertyTable);
    }
}
