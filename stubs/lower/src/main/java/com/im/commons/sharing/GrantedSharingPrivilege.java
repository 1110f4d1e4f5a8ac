/* Stand-in for the absent commons library (com.im.commons.sharing): only the members the IJC core module calls. */
package com.im.commons.sharing;

import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;

/**
 * Sharing of an item with the users holding an authority (role).
 */
public final class GrantedSharingPrivilege implements GrantedAuthority {

    private static final long serialVersionUID = 1L;

    private final String authority;

    public GrantedSharingPrivilege(String authority) {
        this.authority = Objects.requireNonNull(authority);
    }

    @Override
    public String getAuthority() {
        return authority;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GrantedSharingPrivilege
                && authority.equals(((GrantedSharingPrivilege) obj).authority);
    }

    @Override
    public int hashCode() {
        return authority.hashCode();
    }

    @Override
    public String toString() {
        return authority;
    }
}
