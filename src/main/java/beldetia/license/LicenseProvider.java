package beldetia.license;

import java.util.Collection;

/**
 * Lists the verified licences that have been read.
 */
public final class LicenseProvider {

    private LicenseProvider() {
    }

    /** @return copies of all verified licences */
    public static Collection<License> getAvailableLicenses() {
        return getAvailableLicenses(null);
    }

    /**
     * @param product the product name, compared ignoring case; null for all
     * @return copies of the verified licences of the product
     */
    public static Collection<License> getAvailableLicenses(String product) {
        LicenseHandler.getInstance().init();
        return LicenseReader.getInstance().getLicenses(product, null);
    }
}
