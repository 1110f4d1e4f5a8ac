/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import com.im.df.api.ddl.DFEntity;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** New values (field id to value) for one row of an entity, or for all of its rows. */
public final class DFUpdateDescription {

    private final DFEntity entity;
    private final Comparable<?> id;
    private final boolean forAllIds;
    private final Map<String, Object> values;

    private DFUpdateDescription(DFEntity entity, Comparable<?> id, boolean forAllIds, Map<String, ?> values) {
        this.entity = entity;
        this.id = id;
        this.forAllIds = forAllIds;
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    public static DFUpdateDescription create(DFEntity entity, Comparable<?> id, Map<String, ?> values) {
        return new DFUpdateDescription(entity, id, false, values);
    }

    public static DFUpdateDescription createForAllIds(DFEntity entity, Map<String, ?> values) {
        return new DFUpdateDescription(entity, null, true, values);
    }

    public DFEntity getEntity() {
        return entity;
    }

    /** The row id; null when the update is for all rows. */
    public Comparable<?> getId() {
        return id;
    }

    public boolean isForAllIds() {
        return forAllIds;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "DFUpdateDescription[" + (forAllIds ? "all ids" : String.valueOf(id)) + ", " + values + "]";
    }
}
