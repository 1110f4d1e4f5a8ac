/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import java.util.EventObject;

public class DFEntityDataEvent extends EventObject {

    public DFEntityDataEvent(Object source) {
        super(source);
    }
}
