/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.im.commons.db.DatabasePlatform;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.jdbc.UncategorizedSQLException;

/** The DAOs over the framework's tables of a database (see {@link ItemStore}). */
public final class JdbcIjcSchemaDaoFactory extends IjcSchemaDaoFactory {

    /** The user details table of the sign-in service; this framework creates none itself. */
    public static final String USER_TABLE = "IJC_USER";
    /** The sign-in service's tables of the security policy and of the open schemas' sessions. */
    public static final String POLICY_TABLE = "IJC_SECURITY_POLICY";
    public static final String SESSION_TABLE = "IJC_USER_SESSION";

    public static final JdbcIjcSchemaDaoFactory INSTANCE = new JdbcIjcSchemaDaoFactory();

    @Override
    public IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform) {
        return () -> {
            try (Connection c = platform.getDataSource().getConnection()) {
                Map<String, IjcSchemaDto> result = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : ItemStore.readSchemas(c, Dialect.of(platform.getDBType(), c)).entrySet()) {
                    result.put(e.getKey(), new IjcSchemaDto(e.getKey(), e.getValue()));
                }
                return result;
            } catch (SQLException ex) {
                throw new UncategorizedSQLException("Reading the schemas", null, ex);
            }
        };
    }

    @Override
    public IjcUserDetailsDao createIjcUserDetailsDao(DatabasePlatform platform) {
        return () -> {
            try (Connection c = platform.getDataSource().getConnection();
                    ResultSet rs = c.getMetaData().getTables(null, platform.getDefaultSchemaName(),
                            Dialect.of(platform.getDBType(), c).norm(USER_TABLE), new String[]{"TABLE"})) {
                return rs.next();
            } catch (SQLException ex) {
                throw new UncategorizedSQLException("Reading the user tables", null, ex);
            }
        };
    }
}
