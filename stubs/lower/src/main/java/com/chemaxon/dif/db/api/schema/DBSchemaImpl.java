/* Stand-in for the absent data framework's database schema (com.chemaxon.dif.db.api.schema): only the members the IJC core module calls. */
package com.chemaxon.dif.db.api.schema;

import com.im.commons.db.DatabasePlatform;
import com.im.df.api.ddl.DFSchema;

/** A schema kept in a relational database. */
public abstract class DBSchemaImpl implements DFSchema {

    public abstract DatabasePlatform getDatabasePlatform();
}
