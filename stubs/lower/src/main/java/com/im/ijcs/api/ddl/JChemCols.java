/* Stand-in for the absent schema definition layer (com.im.ijcs): only the members the IJC core module calls. */
package com.im.ijcs.api.ddl;

/** The system columns of structure tables. */
public final class JChemCols {

    /** Every structure table system column starts with this (compared ignoring case). */
    public static final String PREFIX = "cd_";

    private JChemCols() {
    }

    public static boolean isJChemColumn(String columnName) {
        return columnName != null && columnName.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }
}
