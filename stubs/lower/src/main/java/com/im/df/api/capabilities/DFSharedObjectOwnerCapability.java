/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.sharing.DFSharing;

/** A shared item as seen by its owner, who may change the sharing or hand the item over. */
public interface DFSharedObjectOwnerCapability extends DFSharedObjectCapability {

    /** False once the current user no longer owns the item. */
    boolean isValid();

    void setSharing(DFSharing sharing, DFEnvironmentRW env);

    void giveOwnershipTo(String userName, DFEnvironmentRW env);
}
