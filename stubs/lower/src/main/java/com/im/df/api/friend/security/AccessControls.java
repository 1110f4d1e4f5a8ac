/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.security;

import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import org.springframework.security.core.GrantedAuthority;

/**
 * What the current user of a schema may do. Roles come from the schema's login service; a schema
 * without one has a single local user holding every role. Export and script rights are not
 * restricted beyond that: the framework keeps no separate permissions for them.
 */
public final class AccessControls {

    private AccessControls() {
    }

    public static boolean hasRole(DFSchema schema, GrantedAuthority role) {
        IJCUserLoginService login = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        if (login == null) {
            return true;
        }
        GrantedAuthority[] mine = login.getMyRoles();
        if (mine != null) {
            for (GrantedAuthority a : mine) {
                if (a.getAuthority().equals(role.getAuthority())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean canExportData(DFSchema schema) {
        return true;
    }

    public static boolean canExportStructures(DFSchema schema) {
        return true;
    }

    public static boolean canCreateOrEditScripts(DFSchema schema) {
        return true;
    }
}
