package beldetia.checkers.runner;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;

/**
 * The "Structure Checker" licence check that guards fixing: checking is free, applying fixes
 * needs the licence.
 */
public final class CheckerLicense {

    /** The licensed product name. */
    public static final String PRODUCT = "Structure Checker";

    /**
     * No instances; the class is used only through its static methods.
     */
    private CheckerLicense() {
    }

    /** Whether the licence is present. */
    public static boolean isLicensed() {
        // Asked on every call; the answer is not cached here.
        return LicenseHandler.getInstance().isLicensed(PRODUCT);
    }

    /**
     * @throws LicenseException when the licence is missing
     */
    public static void check() {
        if (!isLicensed()) {
            // Thrown with the product name and no further message.
            throw new LicenseException(PRODUCT, (String) null);
        }
    }
}
