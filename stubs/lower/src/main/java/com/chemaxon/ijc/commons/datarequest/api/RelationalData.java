/* Stand-in for the absent data request API (com.chemaxon.ijc.commons.datarequest.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Rows of values for a fixed list of fields, in row order. */
public final class RelationalData {

    private final List<String> fieldIds;
    private final List<Row> rows = new ArrayList<>();

    public RelationalData(List<String> fieldIds) {
        this.fieldIds = Collections.unmodifiableList(new ArrayList<>(fieldIds));
    }

    public List<String> getFieldIds() {
        return fieldIds;
    }

    /** Adds a row whose values follow the order of the field ids. */
    public Row addRow(List<?> values) {
        if (values.size() != fieldIds.size()) {
            throw new IllegalArgumentException("Expected " + fieldIds.size() + " values, got " + values.size());
        }
        Row row = new Row(fieldIds, values);
        rows.add(row);
        return row;
    }

    public List<Row> rows() {
        return Collections.unmodifiableList(rows);
    }

    /** One row: values by position or by field id. */
    public static final class Row {

        private final List<String> fieldIds;
        private final List<Object> values;

        public Row(List<String> fieldIds, List<?> values) {
            this.fieldIds = fieldIds;
            this.values = Collections.unmodifiableList(new ArrayList<Object>(values));
        }

        public int size() {
            return values.size();
        }

        public Object get(int index) {
            return values.get(index);
        }

        /** The value of the field, or null when the row has no such field. */
        public Object value(String fieldId) {
            int i = fieldIds.indexOf(fieldId);
            return i < 0 ? null : values.get(i);
        }

        public List<Object> getValues() {
            return values;
        }
    }
}
