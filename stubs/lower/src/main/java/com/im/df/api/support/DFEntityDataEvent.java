/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

/** Rows of an entity were added, deleted or updated; the source is the entity's data provider. */
public class DFEntityDataEvent extends EventObject {

    private final List<? extends Comparable<?>> ids;

    public DFEntityDataEvent(Object source) {
        this(source, Collections.<Comparable<?>>emptyList());
    }

    public DFEntityDataEvent(Object source, List<? extends Comparable<?>> ids) {
        super(source);
        this.ids = Collections.unmodifiableList(ids);
    }

    /** The ids of the rows concerned (empty when unknown, e.g. an update of all rows). */
    public List<? extends Comparable<?>> getIds() {
        return ids;
    }
}
