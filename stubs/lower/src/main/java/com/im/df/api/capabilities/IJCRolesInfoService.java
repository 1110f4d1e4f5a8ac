/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import java.util.Map;
import org.springframework.security.core.GrantedAuthority;

/** The roles known to a schema. */
public interface IJCRolesInfoService extends DFCapability {

    /** Each role with its description. */
    Map<GrantedAuthority, String> getAuthorities();
}
