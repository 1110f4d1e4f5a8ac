/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.support.DFUserLoginInfo;
import java.util.Collection;
import java.util.List;
import org.springframework.security.core.GrantedAuthority;

/** The users signed in to a schema. */
public interface IJCUserLoginService extends DFCapability {

    /** The current user's name. */
    String whoAmI();

    User getMe();

    GrantedAuthority[] getMyRoles();

    /** The logins of all users (a fresh, mutable list). */
    List<DFUserLoginInfo> getAllLogins();

    DFUserLoginInfo getLogin(String userName);

    /** The user holding the schema's DDL lock, or null. */
    String findCurrentDDLLockOwner();

    /** The current user. */
    interface User {

        Collection<? extends GrantedAuthority> getRoles();
    }
}
