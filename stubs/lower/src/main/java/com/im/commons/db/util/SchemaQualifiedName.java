/* Stand-in for the absent commons library (com.im.commons.db.util): only the members the IJC core module calls. */
package com.im.commons.db.util;

import java.util.Objects;

import com.im.commons.db.ddl.DBTableInfo;

/**
 * A table (or other object) name with its database schema; the schema may be null.
 */
public final class SchemaQualifiedName implements Comparable<SchemaQualifiedName> {

    private final String schema;
    private final String table;

    public SchemaQualifiedName(String schema, String table) {
        this.schema = schema;
        this.table = Objects.requireNonNull(table, "table");
    }

    public SchemaQualifiedName(DBTableInfo tableInfo) {
        this(tableInfo.getSchema(), tableInfo.getName());
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    /** "schema.table", or just the table when the schema is null. */
    public static String schemaPlusTable(String schema, String table) {
        return schema == null ? table : schema + "." + table;
    }

    /**
     * Splits "schema.table" at the first dot; a name without a dot gives {null, name}.
     */
    public static String[] splitSchemaFromTable(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return new String[]{null, name};
        }
        return new String[]{name.substring(0, dot), name.substring(dot + 1)};
    }

    /** Orders by schema (no schema first), then by table. */
    @Override
    public int compareTo(SchemaQualifiedName o) {
        if (!Objects.equals(schema, o.schema)) {
            if (schema == null) {
                return -1;
            }
            if (o.schema == null) {
                return 1;
            }
            return schema.compareTo(o.schema);
        }
        return table.compareTo(o.table);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SchemaQualifiedName)) {
            return false;
        }
        SchemaQualifiedName other = (SchemaQualifiedName) obj;
        return Objects.equals(schema, other.schema) && table.equals(other.table);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, table);
    }

    @Override
    public String toString() {
        return schemaPlusTable(schema, table);
    }
}
