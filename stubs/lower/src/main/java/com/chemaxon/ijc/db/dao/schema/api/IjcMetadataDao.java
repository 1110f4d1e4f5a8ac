/* Stand-in for the absent schema metadata DAO (com.chemaxon.ijc.db.dao.schema.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.db.dao.schema.api;

import java.util.Map;

/** Reads the schema records kept in a database. */
public interface IjcMetadataDao {

    /** All schema records, keyed by schema id. */
    Map<String, IjcSchemaDto> getAllSchemas();
}
