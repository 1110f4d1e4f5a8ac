/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFCapability;

/** The users and roles kept in the schema's own tables. */
public interface IJCUserDetailsService extends DFCapability {

    boolean tablesExist();

    void createTables(DFEnvironmentRW env);

    DFLockable getLockable();
}
