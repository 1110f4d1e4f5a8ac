/* Stand-in for the absent commons library (com.im.commons.db.columnhandling.impl): only the members the IJC core module calls. */
package com.im.commons.db.columnhandling.impl;

import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

/**
 * Handling of string columns. The "hex to raw" setting (for GSK text columns) is a user
 * preference, unless given on the command line as the system property
 * "com.im.commons.db.columnhandling.impl.DefaultStringColumnHandler.hexToRawGSK".
 */
public final class DefaultStringColumnHandler {

    private static final String HEX_TO_RAW_PROPERTY = DefaultStringColumnHandler.class.getName() + ".hexToRawGSK";
    private static final String PREF_HEX_TO_RAW = "hexToRawGSK";

    private DefaultStringColumnHandler() {
    }

    private static Preferences prefs() {
        return NbPreferences.forModule(DefaultStringColumnHandler.class);
    }

    public static boolean isHexToRawSetFromCLI() {
        return System.getProperty(HEX_TO_RAW_PROPERTY) != null;
    }

    public static boolean isHexToRawGSK() {
        if (isHexToRawSetFromCLI()) {
            return Boolean.getBoolean(HEX_TO_RAW_PROPERTY);
        }
        return prefs().getBoolean(PREF_HEX_TO_RAW, false);
    }

    public static void setHexToRawGSK(boolean value) {
        prefs().putBoolean(PREF_HEX_TO_RAW, value);
    }
}
