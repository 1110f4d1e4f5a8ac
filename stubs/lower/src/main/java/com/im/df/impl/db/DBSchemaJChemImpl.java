/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.impl.db;

import com.im.commons.db.DatabasePlatform;
import com.im.df.api.ddl.DFSchema;

/** The schema kept in a database. */
public abstract class DBSchemaJChemImpl implements DFSchema {

    public abstract DatabasePlatform getDatabasePlatform();
}
