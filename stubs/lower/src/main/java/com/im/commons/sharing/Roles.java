/* Stand-in for the absent commons library (com.im.commons.sharing): only the members the IJC core module calls. */
package com.im.commons.sharing;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The roles of schema users.
 */
public final class Roles {

    public static final GrantedAuthority ADMIN = new SimpleGrantedAuthority("ROLE_ADMIN");
    public static final GrantedAuthority EDIT_SCHEMA = new SimpleGrantedAuthority("ROLE_EDIT_SCHEMA");
    public static final GrantedAuthority EDIT_DATA = new SimpleGrantedAuthority("ROLE_EDIT_DATA");

    private Roles() {
    }
}
