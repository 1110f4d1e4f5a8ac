/* Stand-in for the absent chemistry toolkit (chemaxon.formats): only the members the IJC core module calls. */
package chemaxon.formats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Format look-up and format string helpers. */
public final class MFileFormatUtil {

    private MFileFormatUtil() {
    }

    /**
     * Finds the formats whose code or extension is {@code name} (case insensitive) and that have
     * all {@code requiredFlags} and none of {@code excludedFlags}; 0 means no condition.
     */
    public static MFileFormat[] findFormats(String name, long requiredFlags, long excludedFlags) {
        List<MFileFormat> found = new ArrayList<>();
        if (name != null) {
            String n = name.trim().toLowerCase(Locale.ROOT);
            for (MFileFormat f : MFileFormat.values()) {
                if ((f.getName().equals(n) || f.getExtensions().contains(n))
                        && (f.getFlags() & requiredFlags) == requiredFlags
                        && (f.getFlags() & excludedFlags) == 0) {
                    found.add(f);
                }
            }
        }
        return found.toArray(new MFileFormat[0]);
    }

    /** Splits "format:options" into {format, options}; the options are "" when absent. */
    public static String[] splitFormatAndOptions(String formatString) {
        if (formatString == null) {
            return new String[]{"", ""};
        }
        int colon = formatString.indexOf(':');
        if (colon < 0) {
            return new String[]{formatString, ""};
        }
        return new String[]{formatString.substring(0, colon), formatString.substring(colon + 1)};
    }
}
