/* Stand-in for the absent commons library (com.im.commons.db.util): only the members the IJC core module calls. */
package com.im.commons.db.util;

/**
 * JDBC helpers of the commons library. The module uses the class only as the owner of the JDBC
 * logging preferences ("jdbc.loggers").
 */
public final class DBUtils {

    private DBUtils() {
    }
}
