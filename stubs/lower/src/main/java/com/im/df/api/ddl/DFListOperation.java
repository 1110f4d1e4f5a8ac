/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Computes list operations; every result is a new list without duplicates (except sorting and inverting, which keep them). */
public final class DFListOperation {

    private DFListOperation() {
    }

    public static <T extends Comparable<? super T>> List<T> operation(DFListOperationType type, List<? extends List<T>> lists) {
        if (!type.isValid(lists.size())) {
            throw new IllegalArgumentException(type + " cannot be applied to " + lists.size() + " lists");
        }
        switch (type) {
            case OR: {
                Set<T> result = new LinkedHashSet<>();
                for (List<T> list : lists) {
                    result.addAll(list);
                }
                return new ArrayList<>(result);
            }
            case AND: {
                Set<T> result = new LinkedHashSet<>(lists.get(0));
                for (List<T> list : lists.subList(1, lists.size())) {
                    result.retainAll(new HashSet<>(list));
                }
                return new ArrayList<>(result);
            }
            case XOR: {
                Map<T, Integer> counts = new LinkedHashMap<>();
                for (List<T> list : lists) {
                    for (T value : new LinkedHashSet<>(list)) {
                        counts.merge(value, 1, Integer::sum);
                    }
                }
                List<T> result = new ArrayList<>();
                for (Map.Entry<T, Integer> e : counts.entrySet()) {
                    if (e.getValue() % 2 == 1) {
                        result.add(e.getKey());
                    }
                }
                return result;
            }
            case A_AND_NOT_B:
                return difference(lists.get(0), lists.get(1));
            case B_AND_NOT_A:
                return difference(lists.get(1), lists.get(0));
            case INVERT: {
                List<T> result = new ArrayList<>(lists.get(0));
                Collections.reverse(result);
                return result;
            }
            case SORT_ASC: {
                List<T> result = new ArrayList<>(lists.get(0));
                Collections.sort(result);
                return result;
            }
            case SORT_DESC: {
                List<T> result = new ArrayList<>(lists.get(0));
                result.sort(Collections.reverseOrder());
                return result;
            }
            default:
                throw new IllegalArgumentException(String.valueOf(type));
        }
    }

    private static <T> List<T> difference(List<T> a, List<T> b) {
        Set<T> result = new LinkedHashSet<>(a);
        result.removeAll(new HashSet<>(b));
        return new ArrayList<>(result);
    }
}
