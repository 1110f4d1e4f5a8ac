/* Stand-in for the absent sign-in services of the data framework (com.im.df): no sign-in server; the schema's
 * one local user, holding every role, with the users, their sessions and the security policy kept in the schema's
 * database. Signing another user out ends that user's session record; a program whose session record is gone closes
 * its schema at its next check (every few seconds): no server tells it at once. */
package com.im.df.impl.security;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.RequestProcessor;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The sign-in services of one open schema. The current user is the schema's local user: the
 * database user of the connection (the system user for a database without one); that user holds
 * every role. Further users live in the user table once it has been created; their roles are kept
 * but nobody signs in as them here. Once the user tables exist, each open schema records its
 * session, so the sessions of other database users of the same schema are listed as connected.
 * The security policy text is stored but not enforced: no authentication server exists.
 */
public final class SchemaSignIn implements IJCUserLoginServiceAdmin, IJCUserDetailsService, IJCRolesInfoService,
        UpdatePasswordService {

    static final String USER_TABLE = JdbcIjcSchemaDaoFactory.USER_TABLE;
    static final String POLICY_TABLE = JdbcIjcSchemaDaoFactory.POLICY_TABLE;
    static final String SESSION_TABLE = JdbcIjcSchemaDaoFactory.SESSION_TABLE;
    private static final int CHECK_MS = 3000;
    private static final RequestProcessor RP = new RequestProcessor("User sessions", 1);
    private static final Logger LOG = Logger.getLogger(SchemaSignIn.class.getName());
    private static final List<GrantedAuthority> ALL_ROLES = List.of(Roles.ADMIN, Roles.EDIT_SCHEMA, Roles.EDIT_DATA);
    private static final String XML = "text/xml";

    private final DBSchema schema;
    private final String me;
    private final String initialPassword;
    private final Date sessionStarted = new Date();
    private final DBLockable lockable = new DBLockable("security");
    private final String sessionId = UUID.randomUUID().toString();
    private volatile boolean inSession;
    private final RequestProcessor.Task sessionCheck = RP.create(this::checkSession);

    SchemaSignIn(DBSchema schema) {
        this.schema = schema;
        String user = schema.getDataSource() instanceof com.im.commons.db.datasource.BaseDataSource
                ? ((com.im.commons.db.datasource.BaseDataSource) schema.getDataSource()).getUsername() : null;
        String password = schema.getDataSource() instanceof com.im.commons.db.datasource.BaseDataSource
                ? ((com.im.commons.db.datasource.BaseDataSource) schema.getDataSource()).getPassword() : null;
        this.me = user == null || user.isBlank() ? System.getProperty("user.name") : user;
        this.initialPassword = password == null ? "" : password;
        schema.addPropertyChangeListener(e -> {
            if ("valid".equals(e.getPropertyName()) && Boolean.FALSE.equals(e.getNewValue())) {
                endSession();
            }
        });
        startSession();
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
        Map<String, Date> sessions = otherSessions();
        for (String name : getUserNames()) {
            if (!name.equals(me)) {
                result.add(new Login(name, sessions.remove(name)));
            }
        }
        for (Map.Entry<String, Date> s : sessions.entrySet()) {
            if (!s.getKey().equals(me)) {
                result.add(new Login(s.getKey(), s.getValue()));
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

    /** Ends the sessions of the user in this schema; their programs close the schema at their next check. */
    @Override
    public void logoutUser(String userName) {
        if (userName.equals(me)) {
            throw new IllegalArgumentException("The current user cannot be signed out");
        }
        if (tableExists(SESSION_TABLE)) {
            update("DELETE FROM " + schema.qualified(SESSION_TABLE) + " WHERE SCHEMA_ID = ? AND USERNAME = ?", schema.getId(), userName);
        }
    }

    // ---- sessions -------------------------------------------------------------------------------

    /** Records this session once the schema has user tables, and starts checking that it goes on. */
    private void startSession() {
        if (inSession || !tablesExist()) {
            return;
        }
        try {
            if (!tableExists(SESSION_TABLE)) {
                schema.ddl("Creating the user tables", "CREATE TABLE " + schema.qualified(SESSION_TABLE)
                        + " (SESSION_ID VARCHAR(64) NOT NULL PRIMARY KEY, SCHEMA_ID VARCHAR(64) NOT NULL, USERNAME VARCHAR(128) NOT NULL,"
                        + " STARTED TIMESTAMP NOT NULL)");
            }
            update("INSERT INTO " + schema.qualified(SESSION_TABLE) + " (SESSION_ID, SCHEMA_ID, USERNAME, STARTED) VALUES (?, ?, ?, ?)",
                    sessionId, schema.getId(), me, new Timestamp(sessionStarted.getTime()));
        } catch (RuntimeException ex) {
            LOG.log(Level.INFO, "The session is not recorded", ex);
            return;
        }
        inSession = true;
        sessionCheck.schedule(CHECK_MS);
    }

    private void endSession() {
        sessionCheck.cancel();
        if (inSession) {
            inSession = false;
            try {
                update("DELETE FROM " + schema.qualified(SESSION_TABLE) + " WHERE SESSION_ID = ?", sessionId);
            } catch (RuntimeException ex) {
                LOG.log(Level.INFO, "Ending the session", ex);
            }
        }
    }

    /** Closes the schema when another user has ended this session. */
    private void checkSession() {
        if (!inSession || !schema.isValid()) {
            return;
        }
        try {
            if (query("SELECT USERNAME FROM " + schema.qualified(SESSION_TABLE) + " WHERE SESSION_ID = ?", ResultSet::next, sessionId)) {
                sessionCheck.schedule(CHECK_MS);
                return;
            }
            DFSchemaProvider provider = schema.getSchemaProvider();
            DFLock lock = provider.getLockable().obtainLock("Signed out");
            try {
                inSession = false;
                LOG.log(Level.INFO, "{0} was signed out of {1}", new Object[]{me, schema.getName()});
                provider.closeSchema(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
            } finally {
                lock.release();
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.FINE, "Checking the session", ex);
            sessionCheck.schedule(CHECK_MS);
        }
    }

    /** The start of the other sessions of this schema by user name (the earliest one of a user). */
    private Map<String, Date> otherSessions() {
        Map<String, Date> result = new LinkedHashMap<>();
        if (tableExists(SESSION_TABLE)) {
            query("SELECT USERNAME, STARTED FROM " + schema.qualified(SESSION_TABLE) + " WHERE SCHEMA_ID = ? AND SESSION_ID <> ? ORDER BY STARTED",
                    rs -> {
                        while (rs.next()) {
                            result.putIfAbsent(rs.getString(1), new Date(rs.getTimestamp(2).getTime()));
                        }
                        return null;
                    }, schema.getId(), sessionId);
        }
        return result;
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
        startSession();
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
