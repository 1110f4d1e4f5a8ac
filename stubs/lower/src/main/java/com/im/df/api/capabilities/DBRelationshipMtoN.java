/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFCapability;

/** A many-to-many relationship backed by a join table with two foreign keys. */
public interface DBRelationshipMtoN extends DFCapability {

    String getJoinTableName();

    /** The join table's foreign key to the source entity. */
    SchemaQualifiedName getSourceFKName();

    /** The join table's foreign key to the destination entity. */
    SchemaQualifiedName getDestFKName();
}
