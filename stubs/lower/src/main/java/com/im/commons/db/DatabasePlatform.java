/* Stand-in for the absent commons library (com.im.commons.db): only the members the IJC core module calls. */
package com.im.commons.db;

import javax.sql.DataSource;

/**
 * Access to one database: its data source and metadata.
 */
public interface DatabasePlatform {

    DataSource getDataSource();

    DBType getDBType();

    /** The schema used when none is named. */
    String getDefaultSchemaName();

    /** Names of the tables in the database schema. */
    String[] getTableNames(String schema);
}
