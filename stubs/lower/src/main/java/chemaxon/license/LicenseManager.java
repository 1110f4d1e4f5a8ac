/* Stand-in for the absent licence layer of the chemistry toolkit: it always finds no licence and installs none. */
package chemaxon.license;

/** Licence checks by product name. No licence is ever found; only a test's own call may set one. */
public final class LicenseManager {

    private static final java.util.Set<String> LICENSED_FOR_TEST = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private LicenseManager() {
    }

    public static boolean isLicensed(String product) {
        return LICENSED_FOR_TEST.contains(product);
    }

    /** Licence files cannot be read by this stand-in, so none is installed. */
    public static void setLicenseFile(String url) {
        throw new LicenseException("No licence can be installed from " + url + ": licence files are not supported");
    }

    /** For tests only: the products a test starts licensed for. */
    public static void setLicensedForTest(String product, boolean licensed) {
        if (licensed) {
            LICENSED_FOR_TEST.add(product);
        } else {
            LICENSED_FOR_TEST.remove(product);
        }
    }
}
