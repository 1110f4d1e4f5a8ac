/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.ddl.DFCapability;

/** An item owned by a user and shared with others. */
public interface DFSharedObjectCapability extends DFCapability {

    /** The owner's user name, or null. */
    String getOwner();

    DFSharing getSharing(DFEnvironmentRO env);
}
