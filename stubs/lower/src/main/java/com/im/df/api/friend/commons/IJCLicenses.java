/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.commons;

/**
 * The program's licences. This stand-in has no licence source: it finds no licence and installs
 * none, so every check answers "no licence".
 */
public final class IJCLicenses {

    private IJCLicenses() {
    }

    /** Re-reads the licences (there are none to read). */
    public static void initialize() {
    }

    public static boolean hasIJCLicense() {
        return false;
    }

    public static boolean hasRemoteDBLicense() {
        return false;
    }

    public static boolean hasVisualizationLicense() {
        return false;
    }

    public static boolean hasPivotingLicense() {
        return false;
    }

    /** Warnings about licences that expire soon, or null; with no licence there are none. */
    public static String checkLicenses() {
        return null;
    }
}
