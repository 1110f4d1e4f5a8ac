/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.localdb.api;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import org.openide.filesystems.FileUtil;

/**
 * The embedded Derby databases of one project: the database of a local schema lives in the
 * project folder, at {@code <data dir>/<schema name>/db}.
 */
public final class ProjectDatabase {

    private final File projectDirectory;

    public ProjectDatabase(File projectDirectory) {
        this.projectDirectory = projectDirectory;
    }

    public File getProjectDirectory() {
        return projectDirectory;
    }

    /** The JDBC URL of the database of that name in the data folder (relative to the project folder). */
    public String getJdbcUrl(String name, String dataDir) {
        File dbDir = new File(new File(new File(projectDirectory, dataDir), name), "db");
        return "jdbc:derby:" + dbDir.getAbsolutePath();
    }

    /**
     * Creates the database (if it does not exist yet) and returns its JDBC URL. The folders Derby made
     * are refreshed into the NetBeans file system, so its callers find them there.
     * @throws IllegalStateException when Derby cannot create it
     */
    public String createDatabase(String name, String dataDir) {
        String url = getJdbcUrl(name, dataDir);
        try (Connection c = DriverManager.getConnection(url + ";create=true")) {
            FileUtil.refreshFor(new File(projectDirectory, dataDir));
            return url;
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot create the project database " + url + ": " + ex.getMessage(), ex);
        }
    }

    /** Puts the URL of this project database for the schema ({@code schema.name}) into the connection properties. */
    public void fixConnectionDetails(Properties props, String dataDir) {
        String name = props.getProperty("schema.name");
        if (name == null) {
            throw new IllegalArgumentException("schema.name is not set");
        }
        props.setProperty("database.url", getJdbcUrl(name, dataDir));
    }
}
