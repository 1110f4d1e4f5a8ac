/* Stand-in for the absent commons library (com.im.commons.sharing): only the members the IJC core module calls. */
package com.im.commons.sharing;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Who an item is shared with: a set of privileges; none means private.
 */
public final class DFSharing {

    private final Set<GrantedSharingPrivilege> privileges;

    public DFSharing(Collection<GrantedSharingPrivilege> privileges) {
        this.privileges = Collections.unmodifiableSet(new LinkedHashSet<>(privileges));
    }

    public Set<GrantedSharingPrivilege> getPrivileges() {
        return privileges;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DFSharing && privileges.equals(((DFSharing) obj).privileges);
    }

    @Override
    public int hashCode() {
        return privileges.hashCode();
    }

    @Override
    public String toString() {
        return "DFSharing" + privileges;
    }
}
