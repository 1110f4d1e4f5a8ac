/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;

/** The schema kept in a database (also a {@link DBSchemaImpl}, which other callers cast to). */
public abstract class DBSchemaJChemImpl extends DBSchemaImpl {
}
