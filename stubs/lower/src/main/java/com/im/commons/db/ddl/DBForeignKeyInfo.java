/* Stand-in for the absent commons library (com.im.commons.db.ddl): only the members the IJC core module calls. */
package com.im.commons.db.ddl;

import java.util.Objects;

/**
 * Description of a foreign key: the referring (FK) side and the referred (PK) side. Equal when the
 * FK schema, table and name are equal.
 */
public final class DBForeignKeyInfo {

    private final String fkSchemaName;
    private final String fkTableName;
    private final String fkName;
    private final String[] fkColumnNames;
    private final String pkSchemaName;
    private final String pkTableName;
    private final String pkName;
    private final String[] pkColumnNames;

    public DBForeignKeyInfo(String fkSchemaName, String fkTableName, String fkName, String[] fkColumnNames,
            String pkSchemaName, String pkTableName, String pkName, String[] pkColumnNames) {
        this.fkSchemaName = fkSchemaName;
        this.fkTableName = Objects.requireNonNull(fkTableName);
        this.fkName = Objects.requireNonNull(fkName);
        this.fkColumnNames = fkColumnNames.clone();
        this.pkSchemaName = pkSchemaName;
        this.pkTableName = Objects.requireNonNull(pkTableName);
        this.pkName = pkName;
        this.pkColumnNames = pkColumnNames.clone();
    }

    public String getFkSchemaName() {
        return fkSchemaName;
    }

    public String getFkTableName() {
        return fkTableName;
    }

    public String getFkName() {
        return fkName;
    }

    public String[] getFkColumnNames() {
        return fkColumnNames.clone();
    }

    public String getPkSchemaName() {
        return pkSchemaName;
    }

    public String getPkTableName() {
        return pkTableName;
    }

    /** Name of the referred primary (or unique) key; may be null. */
    public String getPkName() {
        return pkName;
    }

    public String[] getPkColumnNames() {
        return pkColumnNames.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBForeignKeyInfo)) {
            return false;
        }
        DBForeignKeyInfo o = (DBForeignKeyInfo) obj;
        return Objects.equals(fkSchemaName, o.fkSchemaName) && fkTableName.equals(o.fkTableName)
                && fkName.equals(o.fkName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fkSchemaName, fkTableName, fkName);
    }

    @Override
    public String toString() {
        return fkName + ": " + fkTableName + " -> " + pkTableName;
    }
}
