/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.friend.commons;

/**
 * The program's licences. This stand-in has no licence source: it finds no licence and installs
 * none, so every check answers "no licence". Only a test's own call may set a licence state.
 */
public final class IJCLicenses {

    private static volatile boolean licensedForTest;

    private IJCLicenses() {
    }

    /** Re-reads the licences (there are none to read). */
    public static void initialize() {
    }

    public static boolean hasIJCLicense() {
        return licensedForTest;
    }

    public static boolean hasRemoteDBLicense() {
        return licensedForTest;
    }

    public static boolean hasVisualizationLicense() {
        return licensedForTest;
    }

    public static boolean hasPivotingLicense() {
        return licensedForTest;
    }

    /** Warnings about licences that expire soon, or null; with no licence there are none. */
    public static String checkLicenses() {
        return null;
    }

    /** For tests only: the licence state a test starts behind. */
    public static void setLicensedForTest(boolean licensed) {
        licensedForTest = licensed;
    }
}
