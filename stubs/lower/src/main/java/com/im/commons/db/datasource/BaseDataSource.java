/* Stand-in for the absent commons library (com.im.commons.db.datasource): only the members the IJC core module calls. */
package com.im.commons.db.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.im.commons.db.DBType;

/**
 * A JDBC data source for a URL and credentials, opening a new connection through DriverManager
 * each time. After {@link #close()} it hands out no more connections.
 */
public class BaseDataSource implements DataSource, Cloneable {

    private final DBType dbType;
    private final String driverClass;
    private String url;
    private String username;
    private String password;
    private String schema;
    private String catalog;
    private Properties schemaProperties;
    private volatile boolean closed;
    private PrintWriter logWriter;
    private int loginTimeout;

    public BaseDataSource(DBType dbType, String driverClass, String url, String username,
            String password, String schema, String catalog, Properties schemaProperties) {
        this.dbType = dbType;
        this.driverClass = driverClass;
        this.url = url;
        this.username = username;
        this.password = password;
        this.schema = schema;
        this.catalog = catalog;
        this.schemaProperties = schemaProperties;
    }

    public DBType getDbType() {
        return dbType;
    }

    public String getUrl() {
        return url;
    }

    /** The JDBC URL connections are opened with. */
    public String getConnectionUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSchema() {
        return schema;
    }

    public String getCatalog() {
        return catalog;
    }

    /** Sets the connection details, as the data source's customizer applies them. */
    public void setConnectionDetails(String url, String username, String password, String schema) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.schema = schema;
    }

    /** Further schema connection properties coming with the data source, or null. */
    public Properties getSchemaProperties() {
        return schemaProperties;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(username, password);
    }

    @Override
    public Connection getConnection(String user, String pass) throws SQLException {
        if (closed) {
            throw new SQLException("Data source closed: " + url);
        }
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("No database URL");
        }
        if (driverClass != null) {
            try {
                Class.forName(driverClass);
            } catch (ClassNotFoundException ex) {
                // DriverManager may still find a registered driver for the URL
            }
        }
        Connection c = DriverManager.getConnection(url, user, pass);
        if (schema != null && !schema.isEmpty()) {
            c.setSchema(schema);
        }
        return c;
    }

    /**
     * Opens and closes one connection.
     *
     * @return true
     * @throws SQLException why no connection can be made
     * @throws IllegalArgumentException when the URL is missing
     */
    public boolean canGetConnectionReportingException() throws SQLException {
        try (Connection c = getConnection()) {
            return c != null;
        }
    }

    /** No more connections are handed out. */
    public void close() throws SQLException {
        closed = true;
    }

    @Override
    public BaseDataSource clone() {
        try {
            BaseDataSource copy = (BaseDataSource) super.clone();
            copy.closed = false;
            copy.schemaProperties = schemaProperties == null ? null : (Properties) schemaProperties.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        this.logWriter = out;
    }

    @Override
    public void setLoginTimeout(int seconds) {
        this.loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() {
        return loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    @Override
    public String toString() {
        return "BaseDataSource[" + dbType + ", " + url + ", user=" + username + ", schema=" + schema + "]";
    }
}
