/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

/** Named string attributes stored with an item. */
public interface XAttributeCapability extends DFCapability {

    /** The value, or null when the attribute is not set. */
    String getXAttribute(String name);

    void putXAttribute(String name, String value, DFEnvironmentRW env);

    void clearXAttribute(String name, DFEnvironmentRW env);
}
