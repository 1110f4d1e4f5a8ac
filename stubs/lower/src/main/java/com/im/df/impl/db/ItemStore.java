/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.commons.db.DatabasePlatform;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import javax.sql.DataSource;

/**
 * The framework's own tables in the schema's database: IJC_SCHEMA (one row per schema: id, name,
 * marshalled {@link SchemaInfo}) and IJC_ITEM (one row per item: id, schema, parent, kind, position
 * and the item's properties as text). All values go in as parameters.
 */
public final class ItemStore {

    public static final String SCHEMA_TABLE = "IJC_SCHEMA";
    public static final String ITEM_TABLE = "IJC_ITEM";

    /** One stored item. */
    public static final class Rec {

        public final String id;
        public final String parentId;
        public final String kind;
        public int pos;
        public final Properties props;

        public Rec(String id, String parentId, String kind, int pos, Properties props) {
            this.id = id;
            this.parentId = parentId;
            this.kind = kind;
            this.pos = pos;
            this.props = props;
        }

        public String get(String key) {
            return props.getProperty(key);
        }

        public void set(String key, String value) {
            if (value == null) {
                props.remove(key);
            } else {
                props.setProperty(key, value);
            }
        }
    }

    private final DataSource ds;
    private final Dialect dialect;
    private final String schemaId;

    public ItemStore(DataSource ds, Dialect dialect, String schemaId) {
        this.ds = ds;
        this.dialect = dialect;
        this.schemaId = schemaId;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Whether the framework's tables exist in the connection's default schema. */
    public static boolean tablesExist(Connection c, Dialect d) throws SQLException {
        try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), d.norm(SCHEMA_TABLE), new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    public static void createTables(Connection c, Dialect d) throws SQLException {
        if (tablesExist(c, d)) {
            return;
        }
        try (Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE " + SCHEMA_TABLE + " (ID VARCHAR(64) NOT NULL PRIMARY KEY, NAME VARCHAR(255), INFO "
                    + d.clobType() + ")");
            st.executeUpdate("CREATE TABLE " + ITEM_TABLE + " (ID VARCHAR(64) NOT NULL PRIMARY KEY, SCHEMA_ID VARCHAR(64) NOT NULL,"
                    + " PARENT_ID VARCHAR(64), KIND VARCHAR(32) NOT NULL, POS INTEGER, PROPS " + d.clobType() + ")");
        }
    }

    public static void dropTables(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.executeUpdate("DROP TABLE " + ITEM_TABLE);
            st.executeUpdate("DROP TABLE " + SCHEMA_TABLE);
        }
    }

    /** All schema records (id to marshalled SchemaInfo); empty when the tables do not exist. */
    public static Map<String, String> readSchemas(Connection c, Dialect d) throws SQLException {
        Map<String, String> result = new LinkedHashMap<>();
        if (!tablesExist(c, d)) {
            return result;
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT ID, INFO FROM " + SCHEMA_TABLE + " ORDER BY NAME");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.put(rs.getString(1), rs.getString(2));
            }
        }
        return result;
    }

    public static String marshall(SchemaInfo info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ItemStore.class.getClassLoader());
        try (XMLEncoder enc = new XMLEncoder(out)) {
            enc.writeObject(info);
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Writes (inserts or replaces) the schema record. */
    public static void writeSchemaRecord(Connection c, String id, SchemaInfo info) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + SCHEMA_TABLE + " SET NAME = ?, INFO = ? WHERE ID = ?")) {
            ps.setString(1, info.getName());
            ps.setString(2, marshall(info));
            ps.setString(3, id);
            if (ps.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + SCHEMA_TABLE + " (ID, NAME, INFO) VALUES (?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, info.getName());
            ps.setString(3, marshall(info));
            ps.executeUpdate();
        }
    }

    /**
     * Creates the framework's tables when missing, the record of a new, empty schema and (when
     * named and missing) its structure property table; returns the schema's id.
     */
    public static String createEmptySchema(DatabasePlatform platform, String schemaId, String name, String description,
            String propertyTable) {
        String id = schemaId != null ? schemaId : newId();
        try (Connection c = platform.getDataSource().getConnection()) {
            Dialect d = Dialect.of(platform.getDBType(), c);
            createTables(c, d);
            if (readSchemas(c, d).containsKey(id)) {
                throw new IllegalStateException("A schema with id " + id + " exists already");
            }
            SchemaInfo info = new SchemaInfo();
            info.setName(name);
            info.setDbSchemasNames(java.util.Collections.singletonList(platform.getDefaultSchemaName()));
            writeSchemaRecord(c, id, info);
            Rec rec = new Rec(id, null, "SCHEMA", 0, new Properties());
            rec.set("name", name);
            rec.set("description", description);
            if (propertyTable != null && !propertyTable.trim().isEmpty()) {
                String table = d.norm(propertyTable.trim());
                try (ResultSet rs = c.getMetaData().getTables(null, platform.getDefaultSchemaName(), table, new String[]{"TABLE"})) {
                    if (!rs.next()) {
                        try (Statement st = c.createStatement()) {
                            st.executeUpdate("CREATE TABLE " + Dialect.qualify(platform.getDefaultSchemaName(), table)
                                    + " (PROP_NAME VARCHAR(200) NOT NULL PRIMARY KEY, PROP_VALUE " + d.clobType() + ")");
                        }
                    }
                }
                rec.set("propertyTables", table);
            }
            new ItemStore(platform.getDataSource(), d, id).insert(rec, c);
            return id;
        } catch (SQLException ex) {
            throw new org.springframework.jdbc.UncategorizedSQLException("Creating schema " + name, null, ex);
        }
    }

    // ---- items of this schema -------------------------------------------------------------------

    public List<Rec> loadAll() {
        List<Rec> result = new ArrayList<>();
        try (Connection c = ds.getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT ID, PARENT_ID, KIND, POS, PROPS FROM " + ITEM_TABLE
                        + " WHERE SCHEMA_ID = ? ORDER BY POS, ID")) {
            ps.setString(1, schemaId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new Rec(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4), read(rs.getString(5))));
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot read the items of schema " + schemaId + ": " + ex.getMessage(), ex);
        }
        return result;
    }

    public void insert(Rec rec) {
        try (Connection c = ds.getConnection()) {
            insert(rec, c);
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot store item " + rec.kind + " " + rec.get("name") + ": " + ex.getMessage(), ex);
        }
    }

    void insert(Rec rec, Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + ITEM_TABLE
                + " (ID, SCHEMA_ID, PARENT_ID, KIND, POS, PROPS) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, rec.id);
            ps.setString(2, schemaId);
            ps.setString(3, rec.parentId);
            ps.setString(4, rec.kind);
            ps.setInt(5, rec.pos);
            ps.setString(6, write(rec.props));
            ps.executeUpdate();
        }
    }

    public void update(Rec rec) {
        try (Connection c = ds.getConnection();
                PreparedStatement ps = c.prepareStatement("UPDATE " + ITEM_TABLE + " SET POS = ?, PROPS = ? WHERE ID = ?")) {
            ps.setInt(1, rec.pos);
            ps.setString(2, write(rec.props));
            ps.setString(3, rec.id);
            if (ps.executeUpdate() == 0) {
                throw new IllegalStateException("Item " + rec.kind + " " + rec.get("name") + " is not stored");
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot store item " + rec.kind + " " + rec.get("name") + ": " + ex.getMessage(), ex);
        }
    }

    public void delete(String id) {
        try (Connection c = ds.getConnection();
                PreparedStatement ps = c.prepareStatement("DELETE FROM " + ITEM_TABLE + " WHERE ID = ?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot delete item " + id + ": " + ex.getMessage(), ex);
        }
    }

    /** Deletes every item record and the schema record. */
    public void deleteSchema() {
        try (Connection c = ds.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + ITEM_TABLE + " WHERE SCHEMA_ID = ?")) {
                ps.setString(1, schemaId);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + SCHEMA_TABLE + " WHERE ID = ?")) {
                ps.setString(1, schemaId);
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot delete schema " + schemaId + ": " + ex.getMessage(), ex);
        }
    }

    public Dialect getDialect() {
        return dialect;
    }

    static Properties read(String text) {
        Properties p = new Properties();
        if (text != null) {
            try {
                p.load(new StringReader(text));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return p;
    }

    static String write(Properties p) {
        StringWriter w = new StringWriter();
        try {
            p.store(w, null);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return w.toString();
    }
}
