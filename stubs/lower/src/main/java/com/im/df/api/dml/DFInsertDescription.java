/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.commons.progress.DFLock;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rows to insert into an entity, each with the rows of other entities to link it to. */
public final class DFInsertDescription {

    private final DFEntity entity;
    private final List<Row> rows = new ArrayList<>();
    private DFLock lock;

    private DFInsertDescription(DFEntity entity) {
        this.entity = entity;
    }

    /** A description of one row with the given values (field id to value). */
    public static DFInsertDescription create(DFEntity entity, Map<String, ?> values) {
        DFInsertDescription d = new DFInsertDescription(entity);
        d.rows.add(new Row(values));
        return d;
    }

    public DFEntity getEntity() {
        return entity;
    }

    public List<Row> getRows() {
        return Collections.unmodifiableList(rows);
    }

    public Row getFirstRow() {
        return rows.get(0);
    }

    /** The lock under which the insert runs. */
    public DFLock getLock() {
        return lock;
    }

    public void setLock(DFLock lock) {
        this.lock = lock;
    }

    /** One row: its values, and the rows it is to be linked to. */
    public static final class Row {

        private final Map<String, Object> values;
        private final Map<DFRelationship.Direction, Comparable<?>> connections = new LinkedHashMap<>();

        Row(Map<String, ?> values) {
            this.values = new LinkedHashMap<>(values);
        }

        public Map<String, Object> getValues() {
            return Collections.unmodifiableMap(values);
        }

        /** Links the new row along the direction to the row with the given id. */
        public void connectRow(DFRelationship.Direction direction, Comparable<?> otherId) {
            connections.put(direction, otherId);
        }

        public Map<DFRelationship.Direction, Comparable<?>> getConnections() {
            return Collections.unmodifiableMap(connections);
        }
    }
}
