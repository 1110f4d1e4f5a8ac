/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import com.im.df.api.ddl.DFField;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** An immutable sort order: a list of fields, each ascending or descending; the first is the primary key. */
public final class SortDirective {

    public static final SortDirective EMPTY = new SortDirective(Collections.<Item>emptyList());

    private final List<Item> sorts;

    private SortDirective(List<Item> sorts) {
        this.sorts = Collections.unmodifiableList(sorts);
    }

    public static SortDirective create(DFField field, boolean ascending) {
        return new SortDirective(Collections.singletonList(new Item(field, ascending)));
    }

    public static SortDirective create(DFField[] fields, boolean[] ascendings) {
        if (fields.length != ascendings.length) {
            throw new IllegalArgumentException("fields and ascendings differ in length");
        }
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            items.add(new Item(fields[i], ascendings[i]));
        }
        return new SortDirective(items);
    }

    /** A copy of sort without the items for the given fields. */
    public static SortDirective removeFields(SortDirective sort, Collection<? extends DFField> fields) {
        List<Item> items = new ArrayList<>();
        for (Item item : sort.sorts) {
            if (!fields.contains(item.getField())) {
                items.add(item);
            }
        }
        return items.isEmpty() ? EMPTY : new SortDirective(items);
    }

    public List<Item> getSorts() {
        return sorts;
    }

    public List<DFField> getFields() {
        List<DFField> fields = new ArrayList<>();
        for (Item item : sorts) {
            fields.add(item.getField());
        }
        return fields;
    }

    public boolean isEmpty() {
        return sorts.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SortDirective && sorts.equals(((SortDirective) obj).sorts);
    }

    @Override
    public int hashCode() {
        return sorts.hashCode();
    }

    @Override
    public String toString() {
        return "SortDirective" + sorts;
    }

    public static final class Item {

        private final DFField field;
        private final boolean ascending;

        public Item(DFField field, boolean ascending) {
            this.field = field;
            this.ascending = ascending;
        }

        public DFField getField() {
            return field;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Item)) {
                return false;
            }
            Item other = (Item) obj;
            return ascending == other.ascending && Objects.equals(field, other.field);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(field) * 2 + (ascending ? 1 : 0);
        }

        @Override
        public String toString() {
            return (field == null ? "null" : field.getName()) + (ascending ? " ASC" : " DESC");
        }
    }
}
