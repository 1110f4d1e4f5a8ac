/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFCapability;

/** A relationship backed by a database foreign key. */
public interface DBRelationshipCapability extends DFCapability {

    /** The foreign key (schema and constraint name), or null when there is none. */
    SchemaQualifiedName getFkName();
}
