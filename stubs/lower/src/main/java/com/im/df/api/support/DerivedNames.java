/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;

/** Names for schema items derived from database object names, unique within the schema. */
public final class DerivedNames {

    private final DFSchema schema;

    private DerivedNames(DFSchema schema) {
        this.schema = schema;
    }

    public static DerivedNames getInstance(DFSchema schema) {
        return new DerivedNames(schema);
    }

    /** A relationship name for a foreign key: the key name, with " 2", " 3"... when a relationship already has it. */
    public String createRelationshipName(String fkName) {
        String base = fkName == null ? "" : fkName.trim();
        String candidate = base;
        for (int i = 2; isRelationshipNameTaken(candidate); i++) {
            candidate = base + " " + i;
        }
        return candidate;
    }

    private boolean isRelationshipNameTaken(String name) {
        for (DFRelationship r : schema.getRelationships().getItems()) {
            if (name.equalsIgnoreCase(r.getName())) {
                return true;
            }
        }
        return false;
    }
}
