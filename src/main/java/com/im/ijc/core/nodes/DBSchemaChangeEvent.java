/*
 * Event handed to DBSchemaChangeListener callbacks; its source is the object that fired it.
 */
package com.im.ijc.core.nodes;

import java.util.EventObject;

public class DBSchemaChangeEvent extends EventObject {
    public DBSchemaChangeEvent(Object source) {
        super(source);
    }
}
