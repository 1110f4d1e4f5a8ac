/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import javax.swing.ListSelectionModel;

/**
 * An immutable set of selected row indexes (0-based), kept as sorted, disjoint, non-adjacent
 * intervals. Iterates over the selected indexes in ascending order.
 */
public final class SelectionDescription implements Iterable<Integer> {

    public static final SelectionDescription EMPTY = new SelectionDescription(new int[0]);

    /** Pairs of inclusive bounds: [from0, to0, from1, to1, ...]. */
    private final int[] intervals;

    private SelectionDescription(int[] intervals) {
        this.intervals = intervals;
    }

    public static SelectionDescription create(int index) {
        return create(index, index);
    }

    public static SelectionDescription create(int from, int to) {
        if (from < 0 || to < from) {
            throw new IllegalArgumentException("Invalid interval " + from + ".." + to);
        }
        return new SelectionDescription(new int[]{from, to});
    }

    public static SelectionDescription create(ListSelectionModel model) {
        if (model == null || model.isSelectionEmpty()) {
            return EMPTY;
        }
        List<Integer> bounds = new ArrayList<>();
        int start = -1;
        for (int i = model.getMinSelectionIndex(); i <= model.getMaxSelectionIndex(); i++) {
            boolean selected = model.isSelectedIndex(i);
            if (selected && start < 0) {
                start = i;
            } else if (!selected && start >= 0) {
                bounds.add(start);
                bounds.add(i - 1);
                start = -1;
            }
        }
        if (start >= 0) {
            bounds.add(start);
            bounds.add(model.getMaxSelectionIndex());
        }
        int[] arr = new int[bounds.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = bounds.get(i);
        }
        return new SelectionDescription(arr);
    }

    /**
     * Shifts the selection by delta rows, keeping it inside 0..size-1 (a delta of
     * Integer.MIN_VALUE or MAX_VALUE moves it to the first or last rows).
     */
    public static SelectionDescription move(SelectionDescription selection, int delta, int size) {
        if (selection == null || selection.isEmpty() || size <= 0) {
            return selection;
        }
        long min = selection.getMinSelectionIndex();
        long max = selection.getMaxSelectionIndex();
        long shift = delta;
        if (min + shift < 0) {
            shift = -min;
        }
        if (max + shift > size - 1) {
            shift = size - 1 - max;
        }
        if (min + shift < 0) {
            // the selection is larger than the rows: nothing sensible to move
            return selection;
        }
        if (shift == 0) {
            return selection;
        }
        int[] arr = new int[selection.intervals.length];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (int) (selection.intervals[i] + shift);
        }
        return new SelectionDescription(arr);
    }

    public boolean isEmpty() {
        return intervals.length == 0;
    }

    public boolean isSingleRow() {
        return intervals.length == 2 && intervals[0] == intervals[1];
    }

    public boolean isSingleInterval() {
        return intervals.length == 2;
    }

    /** The lowest selected index, or -1 when empty. */
    public int getMinSelectionIndex() {
        return isEmpty() ? -1 : intervals[0];
    }

    /** The highest selected index, or -1 when empty. */
    public int getMaxSelectionIndex() {
        return isEmpty() ? -1 : intervals[intervals.length - 1];
    }

    public boolean isSelectedIndex(int index) {
        for (int i = 0; i < intervals.length; i += 2) {
            if (index >= intervals[i] && index <= intervals[i + 1]) {
                return true;
            }
        }
        return false;
    }

    public int getSelectedRowsCount() {
        int count = 0;
        for (int i = 0; i < intervals.length; i += 2) {
            count += intervals[i + 1] - intervals[i] + 1;
        }
        return count;
    }

    public int getIntervalCount() {
        return intervals.length / 2;
    }

    /**
     * The intervals as text, e.g. "3-5,8"; with oneBased the indexes are shown as row numbers
     * starting at 1.
     */
    public String toStringSimple(boolean oneBased) {
        int add = oneBased ? 1 : 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intervals.length; i += 2) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(intervals[i] + add);
            if (intervals[i + 1] != intervals[i]) {
                sb.append("-").append(intervals[i + 1] + add);
            }
        }
        return sb.toString();
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int interval = 0;
            private int next = intervals.length == 0 ? 0 : intervals[0];

            @Override
            public boolean hasNext() {
                return interval < intervals.length;
            }

            @Override
            public Integer next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int result = next;
                if (next < intervals[interval + 1]) {
                    next++;
                } else {
                    interval += 2;
                    if (interval < intervals.length) {
                        next = intervals[interval];
                    }
                }
                return result;
            }
        };
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SelectionDescription && Arrays.equals(intervals, ((SelectionDescription) obj).intervals);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(intervals);
    }

    @Override
    public String toString() {
        return "SelectionDescription[" + toStringSimple(false) + "]";
    }
}
