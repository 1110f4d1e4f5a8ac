/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import java.util.Locale;
import java.util.Objects;

/** A field whose values are chosen from a list. */
public interface DFFieldPickListCapability extends DFCapability {

    DFField getField();

    /** Loads all items of the list (active and obsoleted). */
    ListenableFuture<ImmutableList<Item>> getAll();

    /** Whether values that are not in the list may be entered. */
    boolean isAddingNewValuesAllowed();

    /** The pick list of the field, or null when the field has none. */
    static DFFieldPickListCapability getPickListIfUsed(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldPickListCapability.class);
    }

    /** The items whose obsoleted flag equals the given one (false: the active items). */
    static ImmutableList<Item> filterActiveOrObsoleted(ImmutableList<Item> items, boolean obsoleted) {
        ImmutableList.Builder<Item> b = ImmutableList.builder();
        for (Item item : items) {
            if (item.isObsoleted() == obsoleted) {
                b.add(item);
            }
        }
        return b.build();
    }

    /** The items whose label or value contains the text, ignoring case; all items for empty text. */
    static ImmutableList<Item> filter(ImmutableList<Item> items, String text) {
        if (text == null || text.isEmpty()) {
            return items;
        }
        String t = text.toLowerCase(Locale.ROOT);
        ImmutableList.Builder<Item> b = ImmutableList.builder();
        for (Item item : items) {
            if (item.getLabel().toLowerCase(Locale.ROOT).contains(t)
                    || String.valueOf(item.getValue()).toLowerCase(Locale.ROOT).contains(t)) {
                b.add(item);
            }
        }
        return b.build();
    }

    /** A value of the list with its label. */
    final class Item {

        private final Object value;
        private final String label;
        private final boolean obsoleted;

        public Item(Object value, String label, boolean obsoleted) {
            this.value = Objects.requireNonNull(value, "value");
            this.label = label == null ? value.toString() : label;
            this.obsoleted = obsoleted;
        }

        public Object getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public boolean isObsoleted() {
            return obsoleted;
        }

        /** "label (value)", or just the label when it is the value's text. */
        public String getLabelWithValue() {
            String v = value.toString();
            return label.equals(v) ? label : label + " (" + v + ")";
        }

        @Override
        public String toString() {
            return getLabelWithValue();
        }
    }
}
