/* Stand-in for the absent commons library (com.im.commons.db.ddl): only the members the IJC core module calls. */
package com.im.commons.db.ddl;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Description of a database index. Equal when table and index name are equal.
 */
public final class DBIndexInfo {

    /** An indexed column with its order. */
    public static final class Column {

        private final String columnName;
        private final boolean ascending;

        public Column(String columnName, boolean ascending) {
            this.columnName = Objects.requireNonNull(columnName);
            this.ascending = ascending;
        }

        public String getColumnName() {
            return columnName;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Column && columnName.equals(((Column) obj).columnName)
                    && ascending == ((Column) obj).ascending;
        }

        @Override
        public int hashCode() {
            return Objects.hash(columnName, ascending);
        }

        @Override
        public String toString() {
            return columnName + (ascending ? " ASC" : " DESC");
        }
    }

    private final String tableSchema;
    private final String tableName;
    private final String indexName;
    private final String indexType;
    private final boolean unique;
    private final List<Column> columns;

    /**
     * @param indexType the kind of index (e.g. "BTREE"), may be null
     */
    public DBIndexInfo(String tableSchema, String tableName, String indexName, String indexType,
            boolean unique, List<Column> columns) {
        this.tableSchema = tableSchema;
        this.tableName = Objects.requireNonNull(tableName);
        this.indexName = Objects.requireNonNull(indexName);
        this.indexType = indexType;
        this.unique = unique;
        this.columns = Collections.unmodifiableList(columns);
    }

    public String getTableSchema() {
        return tableSchema;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndexType() {
        return indexType;
    }

    public boolean isUnique() {
        return unique;
    }

    public List<Column> getColumns() {
        return columns;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBIndexInfo)) {
            return false;
        }
        DBIndexInfo o = (DBIndexInfo) obj;
        return Objects.equals(tableSchema, o.tableSchema) && tableName.equals(o.tableName)
                && indexName.equals(o.indexName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableSchema, tableName, indexName);
    }

    @Override
    public String toString() {
        return indexName + " ON " + (tableSchema == null ? "" : tableSchema + ".") + tableName + columns;
    }
}
