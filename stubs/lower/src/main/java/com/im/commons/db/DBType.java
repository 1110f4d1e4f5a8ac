/* Stand-in for the absent commons library (com.im.commons.db): only the members the IJC core module calls. */
package com.im.commons.db;

/**
 * Kinds of database the program connects to.
 */
public enum DBType {
    DERBY("jdbc:derby:"),
    ORACLE("jdbc:oracle:"),
    MYSQL("jdbc:mysql:", "jdbc:mariadb:"),
    POSTGRESQL("jdbc:postgresql:"),
    UNKNOWN();

    private final String[] urlPrefixes;

    DBType(String... urlPrefixes) {
        this.urlPrefixes = urlPrefixes;
    }

    /** The type of a JDBC URL; UNKNOWN when none matches or the URL is null. */
    public static DBType forJdbcUrl(String url) {
        if (url != null) {
            for (DBType t : values()) {
                for (String p : t.urlPrefixes) {
                    if (url.startsWith(p)) {
                        return t;
                    }
                }
            }
        }
        return UNKNOWN;
    }
}
