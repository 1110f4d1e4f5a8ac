/* Stand-in for the absent commons library (com.im.commons.db.ddl): only the members the IJC core module calls. */
package com.im.commons.db.ddl;

import java.util.Objects;

/**
 * Column type descriptions of a database.
 */
public final class DBDatabaseInfo {

    private DBDatabaseInfo() {
    }

    /** Kinds of SQL column types. */
    public enum ColumnSQLType {
        INTEGER,
        FLOAT,
        BOOLEAN,
        TEXT,
        CLOB,
        BLOB,
        DATE,
        TIMESTAMP,
        OTHER
    }

    /**
     * A native column type of the database, e.g. VARCHAR with length 255.
     */
    public static final class NativeType {

        private final ColumnSQLType columnType;
        private final String nativeType;
        private final int length;
        private final int scale;

        /**
         * @param length length or precision; 0 when the type has none
         * @param scale scale; 0 when the type has none
         */
        public NativeType(ColumnSQLType columnType, String nativeType, int length, int scale) {
            this.columnType = Objects.requireNonNull(columnType);
            this.nativeType = Objects.requireNonNull(nativeType);
            this.length = length;
            this.scale = scale;
        }

        public ColumnSQLType getColumnType() {
            return columnType;
        }

        /** The database's name of the type, e.g. "VARCHAR". */
        public String getNativeType() {
            return nativeType;
        }

        public int getLength() {
            return length;
        }

        public int getScale() {
            return scale;
        }

        /** The type as written in DDL, e.g. "VARCHAR(255)" or "DECIMAL(10,2)". */
        public String getDefinition() {
            if (length <= 0) {
                return nativeType;
            }
            return scale > 0 ? nativeType + "(" + length + "," + scale + ")" : nativeType + "(" + length + ")";
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof NativeType)) {
                return false;
            }
            NativeType o = (NativeType) obj;
            return columnType == o.columnType && nativeType.equals(o.nativeType)
                    && length == o.length && scale == o.scale;
        }

        @Override
        public int hashCode() {
            return Objects.hash(columnType, nativeType, length, scale);
        }

        @Override
        public String toString() {
            return getDefinition();
        }
    }
}
