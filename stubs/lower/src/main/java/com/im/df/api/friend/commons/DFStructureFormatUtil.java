/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.commons;

import com.im.df.api.ddl.DFField;

/** The text format a structure field's values are written in. */
public final class DFStructureFormatUtil {

    /** MDL molfile: the format new structures are written in. */
    static final String DEFAULT_FORMAT = "mol";

    private DFStructureFormatUtil() {
    }

    /** The value's own format when known, otherwise the default format. */
    public static String getStructureFormat(DFField field, String currentFormat) {
        return currentFormat != null && !currentFormat.isEmpty() ? currentFormat : DEFAULT_FORMAT;
    }
}
