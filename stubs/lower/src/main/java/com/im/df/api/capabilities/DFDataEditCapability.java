/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Which data edits an entity allows. */
public interface DFDataEditCapability extends DFCapability {

    enum Type {
        INSERT,
        DELETE
    }
}
