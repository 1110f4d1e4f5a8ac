/* Stand-in for the absent commons library (com.im.commons.db): only the members the IJC core module calls. */
package com.im.commons.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.UncategorizedSQLException;

import com.im.commons.base.ThreadContext;
import com.im.commons.db.datasource.BaseDataSource;

/**
 * Base of database platforms, reading the metadata through JDBC. While the nodes of the project
 * tree are filtered (in {@link #getFilteringNodesContext()}), table names are cached per connection
 * URL until {@link #clearAllCaches} is called.
 */
public abstract class AbstractDatabasePlatform implements DatabasePlatform {

    private static final Object FILTERING_NODES_CONTEXT = new Object() {
        @Override
        public String toString() {
            return "FilteringNodes";
        }
    };

    private static final Map<String, Map<String, String[]>> TABLE_NAMES_CACHE = new ConcurrentHashMap<>();

    private final BaseDataSource dataSource;
    private final String defaultSchemaName;

    protected AbstractDatabasePlatform(BaseDataSource dataSource, String defaultSchemaName) {
        this.dataSource = dataSource;
        this.defaultSchemaName = defaultSchemaName;
    }

    /**
     * A platform for the data source; connects once to find the default schema.
     *
     * @throws InitializationException when the database cannot be reached
     */
    public static DatabasePlatform create(BaseDataSource dataSource) {
        try (Connection c = dataSource.getConnection()) {
            String schema = dataSource.getSchema();
            if (schema == null || schema.isEmpty()) {
                schema = c.getSchema();
            }
            if (schema == null) {
                schema = c.getMetaData().getUserName();
            }
            return new JdbcPlatform(dataSource, schema);
        } catch (SQLException ex) {
            throw new InitializationException("Cannot connect to " + dataSource.getConnectionUrl(), ex);
        }
    }

    /** The context in which nodes are filtered (see {@link ThreadContext}). */
    public static Object getFilteringNodesContext() {
        return FILTERING_NODES_CONTEXT;
    }

    /** Forgets the cached metadata of the database at the URL. */
    public static void clearAllCaches(String connectionUrl) {
        if (connectionUrl != null) {
            TABLE_NAMES_CACHE.remove(connectionUrl);
        }
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public DBType getDBType() {
        return dataSource.getDbType();
    }

    @Override
    public String getDefaultSchemaName() {
        return defaultSchemaName;
    }

    @Override
    public String[] getTableNames(String schema) {
        if (ThreadContext.isInContext(FILTERING_NODES_CONTEXT)) {
            Map<String, String[]> bySchema = TABLE_NAMES_CACHE.computeIfAbsent(
                    dataSource.getConnectionUrl(), k -> new ConcurrentHashMap<>());
            String key = String.valueOf(schema);
            String[] names = bySchema.get(key);
            if (names == null) {
                names = readTableNames(schema);
                bySchema.put(key, names);
            }
            return names.clone();
        }
        return readTableNames(schema);
    }

    private String[] readTableNames(String schema) {
        try (Connection c = dataSource.getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            List<String> names = new ArrayList<>();
            try (ResultSet rs = md.getTables(dataSource.getCatalog(), schema, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
            return names.toArray(new String[0]);
        } catch (SQLException ex) {
            throw new UncategorizedSQLException("Reading the tables of schema " + schema, null, ex);
        }
    }

    private static final class JdbcPlatform extends AbstractDatabasePlatform {

        JdbcPlatform(BaseDataSource dataSource, String defaultSchemaName) {
            super(dataSource, defaultSchemaName);
        }
    }
}
