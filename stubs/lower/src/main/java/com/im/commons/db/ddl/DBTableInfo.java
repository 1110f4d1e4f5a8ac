/* Stand-in for the absent commons library (com.im.commons.db.ddl): only the members the IJC core module calls. */
package com.im.commons.db.ddl;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Description of a database table or view with its columns, indexes and foreign keys. Equal when
 * schema, name and type are equal.
 */
public final class DBTableInfo {

    public enum Type {
        TABLE,
        VIEW
    }

    private final String schema;
    private final String name;
    private final Type type;
    private final List<DBColInfo> columns;
    private final List<DBIndexInfo> indexInfo;
    private final List<DBForeignKeyInfo> importedFKInfo;
    private final List<DBForeignKeyInfo> exportedFKInfo;
    private final String sql;

    /**
     * @param importedFKInfo foreign keys of this table
     * @param exportedFKInfo foreign keys of other tables referring to this one
     * @param sql the defining query of a view, or null
     */
    public DBTableInfo(String schema, String name, Type type, List<DBColInfo> columns,
            List<DBIndexInfo> indexInfo, List<DBForeignKeyInfo> importedFKInfo,
            List<DBForeignKeyInfo> exportedFKInfo, String sql) {
        this.schema = schema;
        this.name = Objects.requireNonNull(name);
        this.type = Objects.requireNonNull(type);
        this.columns = unmodifiable(columns);
        this.indexInfo = unmodifiable(indexInfo);
        this.importedFKInfo = unmodifiable(importedFKInfo);
        this.exportedFKInfo = unmodifiable(exportedFKInfo);
        this.sql = sql;
    }

    private static <T> List<T> unmodifiable(List<T> list) {
        return list == null ? Collections.<T>emptyList() : Collections.unmodifiableList(list);
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public List<DBColInfo> getColumns() {
        return columns;
    }


    public List<DBIndexInfo> getIndexInfo() {
        return indexInfo;
    }

    public List<DBForeignKeyInfo> getImportedFKInfo() {
        return importedFKInfo;
    }

    public List<DBForeignKeyInfo> getExportedFKInfo() {
        return exportedFKInfo;
    }

    /** The defining query of a view; null for a table. */
    public String getSQL() {
        return sql;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBTableInfo)) {
            return false;
        }
        DBTableInfo o = (DBTableInfo) obj;
        return Objects.equals(schema, o.schema) && name.equals(o.name) && type == o.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, name, type);
    }

    @Override
    public String toString() {
        return (schema == null ? "" : schema + ".") + name;
    }
}
