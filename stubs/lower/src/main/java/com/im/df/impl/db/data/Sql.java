/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.data;

import chemaxon.formats.MolExporter;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.JdbcAccess;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.regex.Pattern;

/** Names, connections and value conversions shared by the data layer. */
final class Sql {

    private static final Pattern PLAIN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private Sql() {
    }

    /** A plain identifier as it is (the database folds its case), any other one quoted. */
    static String id(String name) {
        return PLAIN.matcher(name).matches() ? name : '"' + name.replace("\"", "\"\"") + '"';
    }

    static Connection connect(DFSchema schema) throws SQLException {
        if (!(schema instanceof JdbcAccess)) {
            throw new IllegalStateException("Schema " + schema.getName() + " has no JDBC access");
        }
        return ((JdbcAccess) schema).getDataSource().getConnection();
    }

    static String qualified(DFSchema schema, String table) {
        String dbSchema = DIFUtilities.getDefaultSchemaName(schema);
        return dbSchema == null || dbSchema.isEmpty() ? id(table) : id(dbSchema) + "." + id(table);
    }

    static String table(DFEntity entity) {
        DBEntityCapability cap = DIFUtilities.findCapability(entity, DBEntityCapability.class);
        if (cap == null) {
            throw new IllegalArgumentException("Entity " + entity.getName() + " has no database table");
        }
        return qualified(entity.getSchema(), cap.getTableName());
    }

    /** The column of the field, or null for a field without one (e.g. calculated). */
    static String column(DFField field) {
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        if (cap == null || cap.getColumns() == null || cap.getColumns().isEmpty()) {
            return null;
        }
        return id(cap.getColumns().get(0).getColumnName());
    }

    static String requireColumn(DFField field) {
        String c = column(field);
        if (c == null) {
            throw new IllegalArgumentException("Field " + field.getName() + " has no database column");
        }
        return c;
    }

    static String idColumn(DFEntity entity) {
        return requireColumn(entity.getIdField());
    }

    static int jdbcType(DFField field) {
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        return cap == null || cap.getColumns().isEmpty() ? Types.OTHER : cap.getColumns().get(0).getJdbcType();
    }

    /** Whether the field's column holds large objects (no ordering, no comparing in some databases). */
    static boolean isLob(DFField field) {
        switch (jdbcType(field)) {
            case Types.CLOB: case Types.NCLOB: case Types.BLOB: case Types.LONGVARBINARY: case Types.VARBINARY:
            case Types.BINARY:
                return true;
            default:
                return false;
        }
    }

    /** An id as the id column holds it (Integer for INTEGER columns, Long for BIGINT...). */
    static Comparable<?> normId(DFEntity entity, Object id) {
        if (id == null) {
            return null;
        }
        Object v = id;
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                v = Long.valueOf(s);
            } catch (NumberFormatException e) {
                return s;
            }
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            switch (jdbcType(entity.getIdField())) {
                case Types.BIGINT:
                    return n.longValue();
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return n.intValue();
                default:
                    if (n instanceof Integer || n instanceof Long) {
                        return (Comparable<?>) n;
                    }
                    long l = n.longValue();
                    return l == (int) l ? (Comparable<?>) (int) l : (Comparable<?>) l;
            }
        }
        return (Comparable<?>) v;
    }

    /** The value as it goes into a statement parameter. */
    static Object toDb(Object value) {
        if (value instanceof MarvinStructure) {
            MarvinStructure s = (MarvinStructure) value;
            String text = s.toString();
            if (!text.startsWith("MarvinStructure[")) { // NOI18N: made from text: keep the text as given
                return text;
            }
            try {
                return MolExporter.exportToFormat(s.getNative(), "mol"); // NOI18N
            } catch (UnsupportedOperationException | IOException e) {
                return s.toString(); // the structure text it was made from
            }
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = toDb(params.get(i));
            if (v == null) {
                int type = Types.VARCHAR;
                try {
                    type = ps.getParameterMetaData().getParameterType(i + 1);
                } catch (SQLException | RuntimeException e) {
                    // keep VARCHAR
                }
                ps.setNull(i + 1, type);
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    /** The value of a column read for a field (text for CLOBs, bytes for BLOBs, structures). */
    static Object read(ResultSet rs, int column, DFField field) throws SQLException {
        Object v = rs.getObject(column);
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            v = c.getSubString(1, (int) c.length());
        } else if (v instanceof Blob) {
            Blob b = (Blob) v;
            v = b.getBytes(1, (int) b.length());
        }
        if (v instanceof String && field != null
                && DIFUtilities.findCapability(field, DFFieldStructureCapability.class) != null) {
            v = new MarvinStructure((String) v, false);
        }
        if (field != null && field.equals(field.getEntity().getIdField())) {
            v = normId(field.getEntity(), v);
        }
        return v;
    }

    /** "?, ?, ?" for n parameters. */
    static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    /** The join table of a many-to-many direction and its columns for the source and destination rows. */
    static final class Join {

        final String table;
        final String srcColumn;
        final String destColumn;

        Join(String table, String srcColumn, String destColumn) {
            this.table = table;
            this.srcColumn = srcColumn;
            this.destColumn = destColumn;
        }
    }

    /** The join table of the direction, or null when the relationship has none. */
    static Join join(Connection con, DFRelationship.Direction dir) throws SQLException {
        DFRelationship rel = dir.getOwner();
        DBRelationshipMtoN mn = DIFUtilities.findCapability(rel, DBRelationshipMtoN.class);
        if (mn == null) {
            return null;
        }
        DFSchema schema = rel.getForward().getSrcField().getEntity().getSchema();
        String dbSchema = DIFUtilities.getDefaultSchemaName(schema);
        String srcTable = tableName(rel.getForward().getSrcField().getEntity());
        String destTable = tableName(rel.getForward().getDestField().getEntity());
        String srcFk = mn.getSourceFKName() == null ? null : mn.getSourceFKName().getTable();
        String destFk = mn.getDestFKName() == null ? null : mn.getDestFKName().getTable();
        String fwdSrc = null;
        String fwdDest = null;
        String bySrcTable = null;
        String byDestTable = null;
        DatabaseMetaData md = con.getMetaData();
        for (String t : new String[]{mn.getJoinTableName(), mn.getJoinTableName().toUpperCase(),
            mn.getJoinTableName().toLowerCase()}) {
            try (ResultSet rs = md.getImportedKeys(null, dbSchema == null ? null : caseOf(md, dbSchema), t)) {
                while (rs.next()) {
                    String fk = rs.getString("FK_NAME"); // NOI18N
                    String col = rs.getString("FKCOLUMN_NAME"); // NOI18N
                    String pkTable = rs.getString("PKTABLE_NAME"); // NOI18N
                    if (fk != null && fk.equalsIgnoreCase(srcFk)) {
                        fwdSrc = col;
                    } else if (fk != null && fk.equalsIgnoreCase(destFk)) {
                        fwdDest = col;
                    } else if (pkTable != null && pkTable.equalsIgnoreCase(srcTable) && bySrcTable == null) {
                        bySrcTable = col;
                    } else if (pkTable != null && pkTable.equalsIgnoreCase(destTable)) {
                        byDestTable = col;
                    }
                }
            }
            if (fwdSrc != null || bySrcTable != null) {
                break;
            }
        }
        fwdSrc = fwdSrc != null ? fwdSrc : bySrcTable;
        fwdDest = fwdDest != null ? fwdDest : byDestTable;
        if (fwdSrc == null || fwdDest == null) {
            // no foreign keys: the first column holds the source rows, the second the destination rows
            try (ResultSet rs = md.getColumns(null, dbSchema == null ? null : caseOf(md, dbSchema),
                    caseOf(md, mn.getJoinTableName()), null)) {
                List<String> cols = new java.util.ArrayList<>();
                while (rs.next()) {
                    cols.add(rs.getString("COLUMN_NAME")); // NOI18N
                }
                if (cols.size() >= 2) {
                    fwdSrc = cols.get(0);
                    fwdDest = cols.get(1);
                }
            }
        }
        if (fwdSrc == null || fwdDest == null) {
            throw new SQLException("Cannot find the columns of join table " + mn.getJoinTableName());
        }
        String table = qualified(schema, mn.getJoinTableName());
        return dir.isForward() ? new Join(table, id(fwdSrc), id(fwdDest)) : new Join(table, id(fwdDest), id(fwdSrc));
    }

    private static String caseOf(DatabaseMetaData md, String name) throws SQLException {
        if (!PLAIN.matcher(name).matches()) {
            return name;
        }
        return md.storesUpperCaseIdentifiers() ? name.toUpperCase() : md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
    }

    private static String tableName(DFEntity entity) {
        DBEntityCapability cap = DIFUtilities.findCapability(entity, DBEntityCapability.class);
        return cap == null ? null : cap.getTableName();
    }
}
