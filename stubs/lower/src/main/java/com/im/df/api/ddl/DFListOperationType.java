/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

/** Operations over lists of values (ids), with how many lists each takes. */
public enum DFListOperationType {
    /** Union, in order of first occurrence. */
    OR(2, Integer.MAX_VALUE),
    /** Values in every list, in the order of the first list. */
    AND(2, Integer.MAX_VALUE),
    /** Values in an odd number of the lists, in order of first occurrence. */
    XOR(2, Integer.MAX_VALUE),
    /** Values of the first list that are not in the second. */
    A_AND_NOT_B(2, 2),
    /** Values of the second list that are not in the first. */
    B_AND_NOT_A(2, 2),
    /** The list in reverse order. */
    INVERT(1, 1),
    /** The list sorted ascending. */
    SORT_ASC(1, 1),
    /** The list sorted descending. */
    SORT_DESC(1, 1);

    private final int minLists;
    private final int maxLists;

    DFListOperationType(int minLists, int maxLists) {
        this.minLists = minLists;
        this.maxLists = maxLists;
    }

    /** Whether the operation can be applied to this number of lists. */
    public boolean isValid(int numberOfLists) {
        return numberOfLists >= minLists && numberOfLists <= maxLists;
    }
}
