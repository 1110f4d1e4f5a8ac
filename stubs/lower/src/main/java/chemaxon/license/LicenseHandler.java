/* Stand-in for the absent licence layer of the chemistry toolkit: it always finds no licence and installs none. */
package chemaxon.license;

/** Holds the licence environment and the software information of the running program. */
public final class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private volatile String globalLicenseEnvironment;
    private volatile String vendor;
    private volatile String software;

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public void setGlobalLicenseEnvironment(String environment) {
        this.globalLicenseEnvironment = environment;
    }

    public String getGlobalLicenseEnvironment() {
        return globalLicenseEnvironment;
    }

    public void setSoftwareInformation(String vendor, String software) {
        this.vendor = vendor;
        this.software = software;
    }

    public String getVendor() {
        return vendor;
    }

    public String getSoftware() {
        return software;
    }
}
