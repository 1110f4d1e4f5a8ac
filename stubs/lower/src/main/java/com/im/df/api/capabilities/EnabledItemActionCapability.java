/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Tells which item actions (by action class simple name) apply to an item. */
public interface EnabledItemActionCapability extends DFCapability {

    boolean isEnabled(String actionName);
}
