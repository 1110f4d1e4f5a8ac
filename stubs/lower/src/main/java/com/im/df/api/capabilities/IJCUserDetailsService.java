/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFCapability;
import java.util.Collection;
import java.util.List;
import org.springframework.security.core.GrantedAuthority;

/** The users and roles kept in the schema's own tables. */
public interface IJCUserDetailsService extends DFCapability {

    boolean tablesExist();

    void createTables(DFEnvironmentRW env);

    DFLockable getLockable();

    // used by the user management panel (com.im.ijc.security.ui.UserPanel)

    /** The names of the users in the tables, sorted. */
    List<String> getUserNames();

    Collection<? extends GrantedAuthority> getRoles(String userName);

    void addUser(String userName, String password, Collection<? extends GrantedAuthority> roles);

    void removeUser(String userName);

    /** Makes the user change the password at the next connection. */
    void expirePassword(String userName);
}
