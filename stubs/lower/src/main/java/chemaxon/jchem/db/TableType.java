/* Stand-in for the absent chemistry toolkit (chemaxon.jchem.db): only the members the IJC core module calls. */
package chemaxon.jchem.db;

/** Kinds of structure table; the legacy code is the int the data framework stores. */
public enum TableType {

    MOLECULES(0),
    REACTIONS(1),
    ANY_STRUCTURES(2),
    MARKUSH_LIBRARIES(3);

    private final int legacyCode;

    TableType(int legacyCode) {
        this.legacyCode = legacyCode;
    }

    public int getLegacyCode() {
        return legacyCode;
    }
}
