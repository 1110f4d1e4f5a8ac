/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.commons;

/** The formats structures may be exported in. */
public final class StructureExportFormat {

    private StructureExportFormat() {
    }

    /**
     * Whether structure export is restricted to MOL files only. No such restriction policy exists
     * in this framework (the schema's one user holds every permission), so export is not restricted.
     */
    public static boolean isExportMolOnly() {
        return false;
    }
}
