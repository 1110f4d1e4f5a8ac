/* Stand-in for the absent chemistry toolkit (chemaxon.common.util): only the members the IJC core module calls. */
package chemaxon.common.util;

import java.io.File;

/** Location of the toolkit's per-user settings folder. */
public final class DotfileUtil {

    private DotfileUtil() {
    }

    /** The per-user settings folder under the user's home; it may not exist yet. */
    public static File getDotDir() {
        return new File(System.getProperty("user.home"), ".chemtoolkit");
    }
}
