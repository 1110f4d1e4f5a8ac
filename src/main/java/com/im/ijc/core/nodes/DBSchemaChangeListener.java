/*
 * Callbacks for column-mapping changes: FieldColumnMapper calls contentsChanged when the set of
 * owning items changes, and mappingChanged otherwise.
 */
package com.im.ijc.core.nodes;

import java.util.EventListener;

public interface DBSchemaChangeListener extends EventListener {
    public void contentsChanged(DBSchemaChangeEvent ev);

    public void mappingChanged(DBSchemaChangeEvent ev);
}
