/* Stand-in for the absent sign-in services of the data framework (com.im.df): no sign-in server; the schema's
 * one local user, holding every role, with the users and the security policy kept in the schema's database. */
package com.im.df.impl.security;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.sharing.Roles;
import com.im.df.api.capabilities.IJCRolesInfoService;
import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.capabilities.UpdatePasswordService;
import com.im.df.api.support.DFServiceConfiguration;
import com.im.df.api.support.DFUserLoginInfo;
import com.im.df.impl.db.DBLockable;
import com.im.df.impl.db.DBSchema;
import com.im.df.impl.db.JdbcIjcSchemaDaoFactory;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The sign-in services of one open schema. The current user is the schema's local user: the
 * database user of the connection (the system user for a database without one); that user holds
 * every role and is the only one connected. Further users live in the user table once it has been
 * created; their roles are kept but nobody signs in as them. The security policy text is stored
 * but not enforced: no authentication server exists.
 */
public final class SchemaSignIn implements IJCUserLoginServiceAdmin, IJCUserDetailsService, IJCRolesInfoService,
        UpdatePasswordService {

    static final String USER_TABLE = JdbcIjcSchemaDaoFactory.USER_TABLE;
    static final String POLICY_TABLE = "IJC_SECURITY_POLICY";
    private static final List<GrantedAuthority> ALL_ROLES = List.of(Roles.ADMIN, Roles.EDIT_SCHEMA, Roles.EDIT_DATA);
    private static final String XML = "text/xml";

    private final DBSchema schema;
    private final String me;
    private final String initialPassword;
    private final Date sessionStarted = new Date();
    private final DBLockable lockable = new DBLockable("security");

    SchemaSignIn(DBSchema schema) {
        this.schema = schema;
        String user = schema.getDataSource() instanceof com.im.commons.db.datasource.BaseDataSource
                ? ((com.im.commons.db.datasource.BaseDataSource) schema.getDataSource()).getUsername() : null;
        String password = schema.getDataSource() instanceof com.im.commons.db.datasource.BaseDataSource
                ? ((com.im.commons.db.datasource.BaseDataSource) schema.getDataSource()).getPassword() : null;
        this.me = user == null || user.isBlank() ? System.getProperty("user.name") : user;
        this.initialPassword = password == null ? "" : password;
    }

    // ---- login ----------------------------------------------------------------------------------

    @Override
    public String whoAmI() {
        return me;
    }

    @Override
    public User getMe() {
        return () -> ALL_ROLES;
    }

    @Override
    public GrantedAuthority[] getMyRoles() {
        return ALL_ROLES.toArray(new GrantedAuthority[0]);
    }

    @Override
    public List<DFUserLoginInfo> getAllLogins() {
        List<DFUserLoginInfo> result = new ArrayList<>();
        result.add(new Login(me, sessionStarted));
        for (String name : getUserNames()) {
            if (!name.equals(me)) {
                result.add(new Login(name, null));
            }
        }
        return result;
    }

    @Override
    public DFUserLoginInfo getLogin(String userName) {
        for (DFUserLoginInfo info : getAllLogins()) {
            if (info.getUsername().equals(userName)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public String findCurrentDDLLockOwner() {
        DFLockable l = schema.getLockable();
        return l.isLocked() && !l.isLockedForever() ? me : null;
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public void logoutUser(String userName) {
        throw new UnsupportedOperationException("Signing out another user needs the sign-in server");
    }

    @Override
    public Map<GrantedAuthority, String> getAuthorities() {
        Map<GrantedAuthority, String> result = new LinkedHashMap<>();
        result.put(Roles.ADMIN, "Administrator");
        result.put(Roles.EDIT_SCHEMA, "May edit the schema");
        result.put(Roles.EDIT_DATA, "May edit the data");
        return result;
    }

    // ---- security policy ------------------------------------------------------------------------

    @Override
    public DFServiceConfiguration getSecurityConfig() {
        if (!tableExists(POLICY_TABLE)) {
            return null;
        }
        return query("SELECT DESCRIPTION, POLICY, CONTENT_TYPE FROM " + schema.qualified(POLICY_TABLE) + " WHERE SCHEMA_ID = ?",
                rs -> rs.next() ? new DFServiceConfiguration(rs.getString(1), rs.getString(2), rs.getString(3)) : null,
                schema.getId());
    }

    @Override
    public DFServiceConfiguration[] getSecurityConfigTemplates() {
        return new DFServiceConfiguration[]{
            new DFServiceConfiguration("Users of the schema's user tables",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<security-policy>\n"
                    + "    <authentication provider=\"schema-user-tables\"/>\n</security-policy>\n", XML),
            new DFServiceConfiguration("Database users",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<security-policy>\n"
                    + "    <authentication provider=\"database-users\"/>\n</security-policy>\n", XML)};
    }

    @Override
    public void updateSecurityConfig(DFServiceConfiguration config, DFEnvironmentRW env) {
        if (!tableExists(POLICY_TABLE)) {
            schema.ddl("Creating the security policy table", "CREATE TABLE " + schema.qualified(POLICY_TABLE)
                    + " (SCHEMA_ID VARCHAR(64) NOT NULL PRIMARY KEY, DESCRIPTION VARCHAR(255), CONTENT_TYPE VARCHAR(100), POLICY "
                    + schema.getDialect().clobType() + ")");
        }
        update("DELETE FROM " + schema.qualified(POLICY_TABLE) + " WHERE SCHEMA_ID = ?", schema.getId());
        update("INSERT INTO " + schema.qualified(POLICY_TABLE) + " (SCHEMA_ID, DESCRIPTION, CONTENT_TYPE, POLICY) VALUES (?, ?, ?, ?)",
                schema.getId(), config.getDescription(), config.getContentType(), config.getAsText());
    }

    @Override
    public void deleteSecurityConfig(DFEnvironmentRW env) {
        if (tableExists(POLICY_TABLE)) {
            update("DELETE FROM " + schema.qualified(POLICY_TABLE) + " WHERE SCHEMA_ID = ?", schema.getId());
        }
    }

    // ---- user tables ----------------------------------------------------------------------------

    @Override
    public boolean tablesExist() {
        return JdbcIjcSchemaDaoFactory.INSTANCE.createIjcUserDetailsDao(schema.getDatabasePlatform()).tablesExist();
    }

    /** Creates the user table holding the local user with every role and the connection's password. */
    @Override
    public void createTables(DFEnvironmentRW env) {
        if (tablesExist()) {
            throw new IllegalStateException("The user tables exist already");
        }
        createUserTable();
        addUser(me, initialPassword, ALL_ROLES);
    }

    private void createUserTable() {
        schema.ddl("Creating the user tables", "CREATE TABLE " + schema.qualified(USER_TABLE)
                + " (USERNAME VARCHAR(128) NOT NULL PRIMARY KEY, PASSWORD VARCHAR(200) NOT NULL, ROLES VARCHAR(1000), EXPIRED SMALLINT)");
    }

    @Override
    public List<String> getUserNames() {
        if (!tablesExist()) {
            return new ArrayList<>();
        }
        return query("SELECT USERNAME FROM " + schema.qualified(USER_TABLE) + " ORDER BY USERNAME", rs -> {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            return names;
        });
    }

    @Override
    public Collection<? extends GrantedAuthority> getRoles(String userName) {
        if (userName.equals(me)) {
            return ALL_ROLES;
        }
        String roles = tablesExist() ? query("SELECT ROLES FROM " + schema.qualified(USER_TABLE) + " WHERE USERNAME = ?",
                rs -> rs.next() ? rs.getString(1) : null, userName) : null;
        List<GrantedAuthority> result = new ArrayList<>();
        if (roles != null) {
            for (String r : roles.split(",")) {
                if (!r.isBlank()) {
                    result.add(new SimpleGrantedAuthority(r.trim()));
                }
            }
        }
        return result;
    }

    @Override
    public void addUser(String userName, String password, Collection<? extends GrantedAuthority> roles) {
        if (userName == null || userName.isBlank()) {
            throw new IllegalArgumentException("The user name is empty");
        }
        if (getUserNames().contains(userName)) {
            throw new IllegalArgumentException("The user " + userName + " exists already");
        }
        List<String> names = new ArrayList<>();
        for (GrantedAuthority a : roles) {
            names.add(a.getAuthority());
        }
        update("INSERT INTO " + schema.qualified(USER_TABLE) + " (USERNAME, PASSWORD, ROLES, EXPIRED) VALUES (?, ?, ?, 0)",
                userName, hash(password), String.join(",", names));
    }

    @Override
    public void removeUser(String userName) {
        if (userName.equals(me)) {
            throw new IllegalArgumentException("The current user cannot be removed");
        }
        update("DELETE FROM " + schema.qualified(USER_TABLE) + " WHERE USERNAME = ?", userName);
    }

    @Override
    public void expirePassword(String userName) {
        update("UPDATE " + schema.qualified(USER_TABLE) + " SET EXPIRED = 1 WHERE USERNAME = ?", userName);
    }

    // ---- password -------------------------------------------------------------------------------

    @Override
    public boolean isMyPasswordExpired() {
        return tablesExist() && Boolean.TRUE.equals(query("SELECT EXPIRED FROM " + schema.qualified(USER_TABLE) + " WHERE USERNAME = ?",
                rs -> rs.next() && rs.getInt(1) != 0, me));
    }

    /**
     * Checks the current password and stores the new one; the user table is made first when the
     * schema has none yet.
     */
    @Override
    public void updateMyPassword(String oldPassword, String newPassword) {
        String stored = tablesExist() ? query("SELECT PASSWORD FROM " + schema.qualified(USER_TABLE) + " WHERE USERNAME = ?",
                rs -> rs.next() ? rs.getString(1) : null, me) : null;
        String old = oldPassword == null ? "" : oldPassword;
        if (stored == null ? !old.equals(initialPassword) : !matches(old, stored)) {
            throw new IllegalArgumentException("The current password is not correct.");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            throw new IllegalArgumentException("The new password is empty.");
        }
        if (!tablesExist()) {
            createUserTable();
        }
        if (stored == null) {
            addUser(me, newPassword, ALL_ROLES);
        } else {
            update("UPDATE " + schema.qualified(USER_TABLE) + " SET PASSWORD = ?, EXPIRED = 0 WHERE USERNAME = ?", hash(newPassword), me);
        }
    }

    static String hash(String password) {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        return digest(salt, password);
    }

    static boolean matches(String password, String stored) {
        if (stored == null || stored.indexOf(':') < 0) {
            return false;
        }
        byte[] salt = Base64.getDecoder().decode(stored.substring(0, stored.indexOf(':')));
        return MessageDigest.isEqual(digest(salt, password).getBytes(StandardCharsets.US_ASCII), stored.getBytes(StandardCharsets.US_ASCII));
    }

    private static String digest(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            md.update(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- JDBC -----------------------------------------------------------------------------------

    interface Reader<T> {

        T read(ResultSet rs) throws SQLException;
    }

    private boolean tableExists(String table) {
        try (Connection c = schema.getDataSource().getConnection();
                ResultSet rs = c.getMetaData().getTables(null, schema.getDBSchemaName(), schema.getDialect().norm(table), null)) {
            return rs.next();
        } catch (SQLException ex) {
            throw new UncategorizedSQLException("Reading the security tables", null, ex);
        }
    }

    private <T> T query(String sql, Reader<T> reader, Object... params) {
        try (Connection c = schema.getDataSource().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return reader.read(rs);
            }
        } catch (SQLException ex) {
            throw new UncategorizedSQLException("Reading the security tables", sql, ex);
        }
    }

    private void update(String sql, Object... params) {
        try (Connection c = schema.getDataSource().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new UncategorizedSQLException("Writing the security tables", sql, ex);
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static final class Login implements DFUserLoginInfo {

        private final String name;
        private final Date started;

        Login(String name, Date started) {
            this.name = name;
            this.started = started;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public boolean isConnected() {
            return started != null;
        }

        @Override
        public Date getSessionStartedTime() {
            return started;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public String toString() {
        return "SchemaSignIn[" + me + "@" + schema.getName() + "]";
    }
}
