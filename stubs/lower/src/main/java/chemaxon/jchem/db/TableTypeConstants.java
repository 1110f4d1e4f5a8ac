/* Stand-in for the absent chemistry toolkit (chemaxon.jchem.db): only the members the IJC core module calls. */
package chemaxon.jchem.db;

/** Display names of the structure table kinds, indexed by legacy code (see {@link TableType}). */
public final class TableTypeConstants {

    public static final String[] TABLE_TYPE_NAMES = {
        "Molecules", "Reactions", "Any structures", "Markush libraries"
    };

    private TableTypeConstants() {
    }
}
