/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.DFServiceConfiguration;

/** Administration of the sign-in: the security policy and the signed-in users. */
public interface IJCUserLoginServiceAdmin extends IJCUserLoginService {

    DFLockable getLockable();

    /** The security policy in force, or null for the default one. */
    DFServiceConfiguration getSecurityConfig();

    DFServiceConfiguration[] getSecurityConfigTemplates();

    void updateSecurityConfig(DFServiceConfiguration config, DFEnvironmentRW env);

    void deleteSecurityConfig(DFEnvironmentRW env);

    void logoutUser(String userName);
}
