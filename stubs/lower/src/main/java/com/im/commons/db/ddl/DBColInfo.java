/* Stand-in for the absent commons library (com.im.commons.db.ddl): only the members the IJC core module calls. */
package com.im.commons.db.ddl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Description of a database table column.
 */
public final class DBColInfo {

    /** How the column exists in the database. */
    public enum ImplementationType {
        /** A stored column. */
        COLUMN,
        /** A column the database provides without storing it (e.g. a row id). */
        PSEUDO_COLUMN
    }

    private final String columnName;
    private final int jdbcType;
    private final DBDatabaseInfo.NativeType nativeType;
    private final boolean required;
    private final ImplementationType implementationType;
    private final Map<String, String> properties;

    /**
     * @param jdbcType the java.sql.Types code
     * @param required whether the column is NOT NULL
     */
    public DBColInfo(String columnName, int jdbcType, DBDatabaseInfo.NativeType nativeType,
            boolean required, ImplementationType implementationType) {
        this(columnName, jdbcType, nativeType, required, implementationType, null);
    }

    /**
     * @param properties further named properties of the column (e.g. "chemicalTermsFormula" of a
     *        column computed by a chemical terms expression); may be null
     */
    public DBColInfo(String columnName, int jdbcType, DBDatabaseInfo.NativeType nativeType,
            boolean required, ImplementationType implementationType, Map<String, String> properties) {
        this.columnName = Objects.requireNonNull(columnName);
        this.jdbcType = jdbcType;
        this.nativeType = Objects.requireNonNull(nativeType);
        this.required = required;
        this.implementationType = Objects.requireNonNull(implementationType);
        this.properties = properties == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(properties));
    }

    public String getColumnName() {
        return columnName;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    public DBDatabaseInfo.NativeType getNativeType() {
        return nativeType;
    }

    public DBDatabaseInfo.ColumnSQLType getColumnType() {
        return nativeType.getColumnType();
    }

    /** The column type as written in DDL, e.g. "VARCHAR(255)". */
    public String getColumnDefinition() {
        return nativeType.getDefinition();
    }

    public boolean isRequired() {
        return required;
    }

    public ImplementationType getImplementationType() {
        return implementationType;
    }

    /** A further property of the column, or null. */
    public String getProperty(String name) {
        return properties.get(name);
    }

    /** Equal by name: the table's column read again is the same column. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof DBColInfo && columnName.equals(((DBColInfo) obj).columnName);
    }

    @Override
    public int hashCode() {
        return columnName.hashCode();
    }

    @Override
    public String toString() {
        return columnName + " " + getColumnDefinition();
    }
}
