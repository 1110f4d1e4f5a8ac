/* Stand-in for the absent commons library (com.im.commons.db.datasource): only the members the IJC core module calls. */
package com.im.commons.db.datasource;

import java.util.Properties;

import com.im.commons.db.DBType;

/**
 * Creates the data source described by schema connection properties ("database.driver",
 * "database.url", "database.username", "database.password", "database.schema",
 * "database.catalog"). One factory per kind of database.
 */
public final class DataSourceFactory {

    private static final DataSourceFactory[] FACTORIES = {
        new DataSourceFactory(DBType.DERBY, "org.apache.derby.jdbc.EmbeddedDriver"),
        new DataSourceFactory(DBType.POSTGRESQL, "org.postgresql.Driver"),
        new DataSourceFactory(DBType.MYSQL, "org.mariadb.jdbc.Driver"),
        new DataSourceFactory(DBType.ORACLE, "oracle.jdbc.OracleDriver"),
    };

    private final DBType dbType;
    private final String driverClass;

    private DataSourceFactory(DBType dbType, String driverClass) {
        this.dbType = dbType;
        this.driverClass = driverClass;
    }

    /**
     * The factory for the properties: chosen by "database.driver", else by the type of
     * "database.url", else Derby when "database.local" is true; null when none fits.
     */
    public static DataSourceFactory findDataSourceFactory(Properties props) {
        String driver = props.getProperty("database.driver");
        if (driver != null) {
            for (DataSourceFactory f : FACTORIES) {
                if (f.driverClass.equals(driver)) {
                    return f;
                }
            }
        }
        DBType type = DBType.forJdbcUrl(props.getProperty("database.url"));
        if (type == DBType.UNKNOWN && Boolean.parseBoolean(props.getProperty("database.local"))) {
            type = DBType.DERBY;
        }
        for (DataSourceFactory f : FACTORIES) {
            if (f.dbType == type) {
                return f;
            }
        }
        return null;
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public BaseDataSource createDataSource(Properties props) {
        Properties schemaProps = new Properties();
        for (String key : props.stringPropertyNames()) {
            if (!key.startsWith("database.") && !key.startsWith("schema.")
                    && !key.startsWith("showoptions.")) {
                schemaProps.setProperty(key, props.getProperty(key));
            }
        }
        return new BaseDataSource(dbType, driverClass,
                props.getProperty("database.url"),
                props.getProperty("database.username"),
                props.getProperty("database.password"),
                props.getProperty("database.schema"),
                props.getProperty("database.catalog"),
                schemaProps);
    }

    @Override
    public String toString() {
        return "DataSourceFactory[" + dbType + "]";
    }
}
