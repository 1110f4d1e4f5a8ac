/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBIndexCapability;
import com.im.df.api.capabilities.JChemSchemaCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.jdbc.UncategorizedSQLException;

/**
 * The database behind an open schema, read through {@link DatabaseMetaData}: tables, views,
 * columns, indexes, foreign keys; index DDL; structure property tables; schema settings.
 * A table's description is read from the database each time it is asked for, so tables and columns
 * made outside the program are seen; the fields' column descriptions, which the data layer asks for
 * per row, come from the last one read (dropped when the schema runs DDL).
 */
public final class DBMeta implements JChemSchemaCapability, DBIndexCapability {

    private final DBSchema schema;
    private final Map<String, DBTableInfo> cache = new ConcurrentHashMap<>();

    DBMeta(DBSchema schema) {
        this.schema = schema;
    }

    void clearCache() {
        cache.clear();
    }

    private interface MetaReader<T> {

        T read(DatabaseMetaData md, Connection c) throws SQLException;
    }

    private <T> T withMeta(String task, MetaReader<T> reader) {
        try (Connection c = schema.getDataSource().getConnection()) {
            return reader.read(c.getMetaData(), c);
        } catch (SQLException ex) {
            throw new UncategorizedSQLException(task, null, ex);
        }
    }

    // ---- DBSchemaCapability ----------------------------------------------------------------------

    @Override
    public DBType getDatabaseType() {
        return schema.getDialect().getType();
    }

    @Override
    public String getDefaultDBSchemaName() {
        return schema.getDBSchemaName();
    }

    @Override
    public String[] getExtraSchemas() {
        String s = schema.getRec().get("extraSchemas");
        return s == null || s.isEmpty() ? new String[0] : s.split(",");
    }

    @Override
    public void setExtraSchemas(List<String> schemas, DFEnvironmentRW env) {
        SchemaInfo old = schema.writeSchemaInfo();
        schema.getRec().set("extraSchemas", String.join(",", schemas));
        schema.getStore().update(schema.getRec());
        SchemaInfo now = schema.writeSchemaInfo();
        schema.fireModelChange(ModelChangeDescription.MetaDataType.SCHEMA_ITEM, ModelChangeDescription.ChangeType.UPDATE, old, now);
    }

    @Override
    public String[] getAllSchemas() {
        return withMeta("Reading database schemas", (md, c) -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = md.getSchemas()) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_SCHEM"));
                }
            }
            if (names.isEmpty() && schema.getDialect().getType() == DBType.MYSQL) {
                try (ResultSet rs = md.getCatalogs()) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                }
            }
            return names.toArray(new String[0]);
        });
    }

    @Override
    public String[] getAllTableNames(String dbSchema) {
        return tableNames(dbSchema, "TABLE").toArray(new String[0]);
    }

    private List<String> tableNames(String dbSchema, String type) {
        return withMeta("Reading tables", (md, c) -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = md.getTables(catalog(c), dbSchema, "%", new String[]{type})) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
            return names;
        });
    }

    private String catalog(Connection c) throws SQLException {
        return schema.getDialect().getType() == DBType.MYSQL ? c.getCatalog() : null;
    }

    @Override
    public DBTableInfo getTableInfo(String dbSchema, String tableName) {
        if (tableName == null) {
            return null;
        }
        DBTableInfo info = readTableInfo(dbSchema, tableName);
        if (info != null) {
            cache.put(dbSchema + "." + tableName, info);
        }
        return info;
    }

    /** The table's description as last read (read now if there is none): for the fields' columns. */
    DBTableInfo lastTableInfo(String dbSchema, String tableName) {
        DBTableInfo info = cache.get(dbSchema + "." + tableName);
        return info != null ? info : getTableInfo(dbSchema, tableName);
    }

    @Override
    public DBTableInfo getTableInfo(SchemaQualifiedName table) {
        return getTableInfo(table.getSchema() == null ? schema.getDBSchemaName() : table.getSchema(), table.getTable());
    }

    private DBTableInfo readTableInfo(String dbSchema, String tableName) {
        return withMeta("Reading table " + tableName, (md, c) -> {
            String cat = catalog(c);
            String name = null;
            DBTableInfo.Type type = null;
            for (String candidate : new String[]{tableName, schema.getDialect().norm(tableName)}) {
                try (ResultSet rs = md.getTables(cat, dbSchema, candidate, new String[]{"TABLE", "VIEW"})) {
                    if (rs.next()) {
                        name = rs.getString("TABLE_NAME");
                        type = "VIEW".equalsIgnoreCase(rs.getString("TABLE_TYPE")) ? DBTableInfo.Type.VIEW : DBTableInfo.Type.TABLE;
                        break;
                    }
                }
            }
            if (name == null) {
                return null;
            }
            List<DBColInfo> columns = new ArrayList<>();
            try (ResultSet rs = md.getColumns(cat, dbSchema, name, "%")) {
                while (rs.next()) {
                    int jdbcType = rs.getInt("DATA_TYPE");
                    int size = rs.getInt("COLUMN_SIZE");
                    int scale = rs.getInt("DECIMAL_DIGITS");
                    columns.add(new DBColInfo(rs.getString("COLUMN_NAME"), jdbcType, nativeType(rs.getString("TYPE_NAME"), jdbcType, size, scale),
                            rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls, DBColInfo.ImplementationType.COLUMN));
                }
            }
            List<DBIndexInfo> indexes = new ArrayList<>();
            List<DBForeignKeyInfo> imported = new ArrayList<>();
            List<DBForeignKeyInfo> exported = new ArrayList<>();
            if (type == DBTableInfo.Type.TABLE) {
                Map<String, List<DBIndexInfo.Column>> cols = new LinkedHashMap<>();
                Map<String, Boolean> unique = new LinkedHashMap<>();
                try (ResultSet rs = md.getIndexInfo(cat, dbSchema, name, false, false)) {
                    while (rs.next()) {
                        String idx = rs.getString("INDEX_NAME");
                        String col = rs.getString("COLUMN_NAME");
                        if (idx == null || col == null) {
                            continue;
                        }
                        cols.computeIfAbsent(idx, k -> new ArrayList<>()).add(new DBIndexInfo.Column(col, !"D".equals(rs.getString("ASC_OR_DESC"))));
                        unique.put(idx, !rs.getBoolean("NON_UNIQUE"));
                    }
                }
                for (Map.Entry<String, List<DBIndexInfo.Column>> e : cols.entrySet()) {
                    indexes.add(new DBIndexInfo(dbSchema, name, e.getKey(), null, unique.get(e.getKey()), e.getValue()));
                }
                try (ResultSet rs = md.getImportedKeys(cat, dbSchema, name)) {
                    imported.addAll(foreignKeys(rs));
                }
                try (ResultSet rs = md.getExportedKeys(cat, dbSchema, name)) {
                    exported.addAll(foreignKeys(rs));
                }
            }
            return new DBTableInfo(dbSchema, name, type, columns, indexes, imported, exported, null);
        });
    }

    private DBDatabaseInfo.NativeType nativeType(String typeName, int jdbcType, int size, int scale) {
        FieldType ft = FieldType.forJdbcType(jdbcType, scale);
        DBDatabaseInfo.ColumnSQLType ct;
        if (jdbcType == Types.CLOB || jdbcType == Types.LONGVARCHAR || jdbcType == Types.NCLOB) {
            ct = DBDatabaseInfo.ColumnSQLType.CLOB;
        } else if (jdbcType == Types.DATE) {
            ct = DBDatabaseInfo.ColumnSQLType.DATE;
        } else if (ft == null) {
            ct = DBDatabaseInfo.ColumnSQLType.OTHER;
        } else {
            ct = ft.nativeType(schema.getDialect()).getColumnType();
        }
        boolean sized = jdbcType == Types.VARCHAR || jdbcType == Types.CHAR || jdbcType == Types.NVARCHAR
                || jdbcType == Types.NCHAR || jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC
                || jdbcType == Types.VARBINARY;
        return new DBDatabaseInfo.NativeType(ct, typeName, sized ? size : 0, sized ? scale : 0);
    }

    private static List<DBForeignKeyInfo> foreignKeys(ResultSet rs) throws SQLException {
        Map<String, String[]> head = new LinkedHashMap<>();
        Map<String, List<String>> fkCols = new LinkedHashMap<>();
        Map<String, List<String>> pkCols = new LinkedHashMap<>();
        while (rs.next()) {
            String fkTable = rs.getString("FKTABLE_NAME");
            String fk = rs.getString("FK_NAME");
            String key = fkTable + "." + fk;
            head.putIfAbsent(key, new String[]{rs.getString("FKTABLE_SCHEM"), fkTable, fk == null ? fkTable + "_FK" : fk,
                rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME"), rs.getString("PK_NAME")});
            fkCols.computeIfAbsent(key, k -> new ArrayList<>()).add(rs.getString("FKCOLUMN_NAME"));
            pkCols.computeIfAbsent(key, k -> new ArrayList<>()).add(rs.getString("PKCOLUMN_NAME"));
        }
        List<DBForeignKeyInfo> result = new ArrayList<>();
        for (Map.Entry<String, String[]> e : head.entrySet()) {
            String[] h = e.getValue();
            result.add(new DBForeignKeyInfo(h[0], h[1], h[2], fkCols.get(e.getKey()).toArray(new String[0]), h[3], h[4], h[5],
                    pkCols.get(e.getKey()).toArray(new String[0])));
        }
        return result;
    }

    /** The primary key columns of the table, in key order. */
    public List<String> primaryKeyColumns(String dbSchema, String table) {
        return withMeta("Reading primary key", (md, c) -> {
            Map<Integer, String> cols = new java.util.TreeMap<>();
            try (ResultSet rs = md.getPrimaryKeys(catalog(c), dbSchema, table)) {
                while (rs.next()) {
                    cols.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            return new ArrayList<>(cols.values());
        });
    }

    @Override
    public Collection<DBTableInfo> getAllViewInfos() {
        List<DBTableInfo> result = new ArrayList<>();
        Set<String> schemas = new LinkedHashSet<>();
        schemas.add(schema.getDBSchemaName());
        schemas.addAll(Arrays.asList(getExtraSchemas()));
        for (String s : schemas) {
            for (String v : tableNames(s, "VIEW")) {
                DBTableInfo info = getTableInfo(s, v);
                if (info != null) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    @Override
    public Collection<SchemaQualifiedName> getConstraintNames() {
        String s = schema.getDBSchemaName();
        Set<SchemaQualifiedName> result = new TreeSet<>();
        for (String t : getAllTableNames(s)) {
            DBTableInfo info = getTableInfo(s, t);
            if (info != null) {
                for (DBForeignKeyInfo fk : info.getImportedFKInfo()) {
                    result.add(new SchemaQualifiedName(s, fk.getFkName()));
                }
                for (DBIndexInfo idx : info.getIndexInfo()) {
                    result.add(new SchemaQualifiedName(s, idx.getIndexName()));
                }
            }
        }
        return result;
    }

    boolean hasForeignKey(String table, String fkName) {
        DBTableInfo info = getTableInfo(schema.getDBSchemaName(), table);
        return info != null && info.getImportedFKInfo().stream().anyMatch(fk -> fk.getFkName().equalsIgnoreCase(fkName));
    }

    /** A constraint (or index) name not used in the default database schema. */
    String uniqueConstraintName(String base) {
        Set<String> taken = new java.util.HashSet<>();
        for (SchemaQualifiedName n : getConstraintNames()) {
            taken.add(n.getTable().toUpperCase());
        }
        String candidate = schema.getDialect().norm(base);
        for (int i = 2; taken.contains(candidate.toUpperCase()); i++) {
            candidate = schema.getDialect().norm(base.substring(0, Math.min(base.length(), 26)) + "_" + i);
        }
        return candidate;
    }

    /** A table name made from the text, not used in the default database schema. */
    String uniqueTableName(String text) {
        String base = schema.getDialect().identifierFrom(text, 26);
        Set<String> taken = new java.util.HashSet<>();
        for (String t : tableNames(schema.getDBSchemaName(), "VIEW")) {
            taken.add(t.toUpperCase());
        }
        for (String t : getAllTableNames(schema.getDBSchemaName())) {
            taken.add(t.toUpperCase());
        }
        String candidate = base;
        for (int i = 2; taken.contains(candidate.toUpperCase()); i++) {
            candidate = base + "_" + i;
        }
        return candidate;
    }

    @Override
    public int getMaxIndexNameLength() {
        return schema.getDialect().getMaxIdentifierLength();
    }

    @Override
    public Set<String> getManagedTables(String dbSchema) {
        Set<String> result = new LinkedHashSet<>();
        if (!dbSchema.equalsIgnoreCase(schema.getDBSchemaName())) {
            return result;
        }
        for (DFEntity e : schema.entities().getItems()) {
            result.add(((DBEntity) e).getTableName());
        }
        for (DFRelationship r : schema.relationships().getItems()) {
            String join = ((DBRelationshipImpl) r).getRec().get("join");
            if (join != null) {
                result.add(join);
            }
        }
        result.addAll(getJChemPropertyTables(dbSchema));
        result.addAll(getSystemTables());
        return result;
    }

    @Override
    public Set<String> getSystemTables() {
        Set<String> result = new LinkedHashSet<>();
        for (String t : new String[]{ItemStore.SCHEMA_TABLE, ItemStore.ITEM_TABLE, JdbcIjcSchemaDaoFactory.USER_TABLE,
            JdbcIjcSchemaDaoFactory.POLICY_TABLE, JdbcIjcSchemaDaoFactory.SESSION_TABLE}) {
            result.add(schema.getDialect().norm(t));
        }
        return result;
    }

    @Override
    public void removeTable(String dbSchema, String tableName, DFEnvironmentRW env) {
        schema.dropTable(dbSchema, tableName, false);
    }

    @Override
    public SchemaInfo.PerformanceMode getPerformanceMode() {
        String m = schema.getRec().get("performanceMode");
        return m == null ? SchemaInfo.PerformanceMode.CACHING : SchemaInfo.PerformanceMode.valueOf(m);
    }

    @Override
    public void setPerformanceMode(SchemaInfo.PerformanceMode mode, DFEnvironmentRW env) {
        schema.getRec().set("performanceMode", mode == null ? null : mode.name());
        schema.getStore().update(schema.getRec());
    }

    @Override
    public NullPositionAfterOrdering getNullPositionAfterOrdering() {
        String m = schema.getRec().get("nullOrdering");
        return m == null ? NullPositionAfterOrdering.ORDER_NULL_BY_DB_DEFAULT : NullPositionAfterOrdering.valueOf(m);
    }

    @Override
    public void setNullPositionAfterOrdering(NullPositionAfterOrdering position, DFEnvironmentRW env) {
        schema.getRec().set("nullOrdering", position == null ? null : position.name());
        schema.getStore().update(schema.getRec());
    }

    // ---- structure property tables (a table of name/value rows) --------------------------------

    private List<String> recordedPropertyTables() {
        String s = schema.getRec().get("propertyTables");
        return s == null || s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(",")));
    }

    @Override
    public Set<String> getJChemPropertyTables(String dbSchema) {
        Set<String> result = new LinkedHashSet<>();
        if (dbSchema.equalsIgnoreCase(schema.getDBSchemaName())) {
            for (String t : recordedPropertyTables()) {
                if (getTableInfo(dbSchema, t) != null) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    @Override
    public void createJChemPropertyTable(String dbSchema, String tableName, Map<String, String> properties, DFEnvironmentRW env) {
        String table = schema.getDialect().norm(tableName);
        createPropertyTable(schema, dbSchema, table, properties);
        DBTableInfo created = getTableInfo(dbSchema, table);
        if (created != null) {
            schema.fireTableChange(null, created);
        }
        List<String> tables = recordedPropertyTables();
        tables.add(table);
        schema.getRec().set("propertyTables", String.join(",", tables));
        schema.getStore().update(schema.getRec());
    }

    static void createPropertyTable(DBSchema schema, String dbSchema, String table, Map<String, String> properties) {
        schema.ddl("Creating property table " + table, "CREATE TABLE " + Dialect.qualify(dbSchema, table)
                + " (PROP_NAME VARCHAR(200) NOT NULL PRIMARY KEY, PROP_VALUE " + schema.getDialect().clobType() + ")");
        if (properties == null || properties.isEmpty()) {
            return;
        }
        try (Connection c = schema.getDataSource().getConnection();
                PreparedStatement ps = c.prepareStatement("INSERT INTO " + Dialect.qualify(dbSchema, table)
                        + " (PROP_NAME, PROP_VALUE) VALUES (?, ?)")) {
            for (Map.Entry<String, String> e : properties.entrySet()) {
                ps.setString(1, e.getKey());
                ps.setString(2, e.getValue());
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new UncategorizedSQLException("Filling property table " + table, null, ex);
        }
    }

    @Override
    public void removeJChemPropertyTable(String dbSchema, String tableName, DFEnvironmentRW env) {
        removeTable(dbSchema, tableName, env);
        List<String> tables = recordedPropertyTables();
        tables.removeIf(t -> t.equalsIgnoreCase(tableName));
        schema.getRec().set("propertyTables", String.join(",", tables));
        schema.getStore().update(schema.getRec());
    }

    @Override
    public Set<String> getAssociatedTables(SchemaQualifiedName propertyTable) {
        Set<String> result = new LinkedHashSet<>();
        for (DFEntity e : schema.entities().getItems()) {
            DBEntity de = (DBEntity) e;
            if (propertyTable.getTable().equalsIgnoreCase(de.getRec().get("propertyTable"))) {
                result.add(de.getTableName());
            }
        }
        return result;
    }

    @Override
    public boolean isJChemCartJChemBaseTable(String dbSchema, String tableName) {
        return false;
    }

    // ---- DBIndexCapability ----------------------------------------------------------------------

    @Override
    public DBIndexInfo findIndex(DBTableInfo table, List<String> columnNames) {
        DBTableInfo fresh = getTableInfo(table.getSchema(), table.getName());
        for (DBIndexInfo idx : (fresh == null ? table : fresh).getIndexInfo()) {
            List<String> cols = new ArrayList<>();
            for (DBIndexInfo.Column c : idx.getColumns()) {
                cols.add(c.getColumnName().toUpperCase());
            }
            List<String> wanted = new ArrayList<>();
            for (String c : columnNames) {
                wanted.add(c.toUpperCase());
            }
            if (cols.equals(wanted)) {
                return idx;
            }
        }
        return null;
    }

    @Override
    public void createIndex(String indexName, String type, DBTableInfo table, List<String> columnNames, List<Boolean> ascending,
            DFEnvironmentRW env) {
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < columnNames.size(); i++) {
            if (i > 0) {
                cols.append(", ");
            }
            boolean asc = ascending == null || i >= ascending.size() || ascending.get(i) == null || ascending.get(i);
            cols.append(columnNames.get(i)).append(asc ? " ASC" : " DESC");
        }
        schema.ddl("Creating index " + indexName, "CREATE " + ("UNIQUE".equalsIgnoreCase(type) ? "UNIQUE " : "") + "INDEX "
                + (schema.getDialect().getType() == DBType.DERBY ? Dialect.qualify(table.getSchema(), indexName) : indexName)
                + " ON " + Dialect.qualify(table.getSchema(), table.getName()) + " (" + cols + ")");
        DBIndexInfo created = findIndex(table, columnNames);
        if (created != null) {
            schema.fireModelChange(ModelChangeDescription.MetaDataType.INDEX, ModelChangeDescription.ChangeType.CREATE, null, created);
        }
    }

    @Override
    public boolean canBeDropped(DBIndexInfo index) {
        String n = index.getIndexName();
        if (n.matches("(?i)SQL\\d+.*") || n.equalsIgnoreCase("PRIMARY") || n.toLowerCase().endsWith("_pkey")) {
            return false;
        }
        DBTableInfo t = getTableInfo(index.getTableSchema(), index.getTableName());
        return t == null || t.getImportedFKInfo().stream().noneMatch(fk -> fk.getFkName().equalsIgnoreCase(n));
    }

    @Override
    public void dropIndex(DBIndexInfo index, DFEnvironmentRW env) {
        schema.ddl("Dropping index " + index.getIndexName(),
                schema.getDialect().dropIndex(index.getTableSchema(), index.getTableName(), index.getIndexName()));
        schema.fireModelChange(ModelChangeDescription.MetaDataType.INDEX, ModelChangeDescription.ChangeType.DELETE, index, null);
    }

    @Override
    public boolean canBeRebuilded(DBIndexInfo index) {
        return canBeDropped(index);
    }

    /** Rebuilds the index by dropping it and creating it again with the same columns. */
    @Override
    public void rebuildIndex(DBIndexInfo index, DFEnvironmentRW env) {
        DBTableInfo table = getTableInfo(index.getTableSchema(), index.getTableName());
        List<String> cols = new ArrayList<>();
        List<Boolean> asc = new ArrayList<>();
        for (DBIndexInfo.Column c : index.getColumns()) {
            cols.add(c.getColumnName());
            asc.add(c.isAscending());
        }
        dropIndex(index, env);
        createIndex(index.getIndexName(), index.isUnique() ? "UNIQUE" : null, table, cols, asc, env);
    }
}
