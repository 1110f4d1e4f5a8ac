/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api;

/** Where a schema lives: in a database inside the project (LOCAL) or in a database server (REMOTE). */
public enum SchemaType {
    LOCAL("Local", 0),
    REMOTE("Remote", 1);

    private final String displayName;
    private final int permanentIndex;

    SchemaType(String displayName, int permanentIndex) {
        this.displayName = displayName;
        this.permanentIndex = permanentIndex;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** A number that stays the same between versions (used for icons and storage). */
    public int getPermanentIndex() {
        return permanentIndex;
    }
}
