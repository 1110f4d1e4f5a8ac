/* Stand-in for the absent licence layer of the chemistry toolkit: it always finds no licence and installs none. */
package chemaxon.license;

/** Licence checks by product name. No licence is ever found. */
public final class LicenseManager {

    private LicenseManager() {
    }

    public static boolean isLicensed(String product) {
        return false;
    }

    /** Licence files cannot be read by this stand-in, so none is installed. */
    public static void setLicenseFile(String url) {
        throw new LicenseException("No licence can be installed from " + url + ": licence files are not supported");
    }
}
