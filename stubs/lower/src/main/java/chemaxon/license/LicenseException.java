/* Stand-in for the absent licence layer of the chemistry toolkit: it always finds no licence and installs none. */
package chemaxon.license;

/** A needed licence is missing or invalid. */
public class LicenseException extends RuntimeException {

    private final String product;

    public LicenseException(String message) {
        this(message, null);
    }

    public LicenseException(String message, String product) {
        super(message);
        this.product = product;
    }

    /** The product whose licence is missing, or null. */
    public String getProduct() {
        return product;
    }
}
