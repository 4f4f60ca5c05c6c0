package beldetia.standardizer;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;

/**
 * Licence check of standardizer actions: an action class needs the licence that its
 * {@link StandardizerActionInfo} names (the "Standardizer" licence unless it says
 * {@value StandardizerActionInfo#NO_LICENSE}).
 */
public final class StandardizerLicenseUtil {

    private StandardizerLicenseUtil() {
    }

    /**
     * Returns the licence the action class needs, or null if it needs none.
     */
    public static String getLicense(Class<?> actionClass) {
        StandardizerActionInfo info = actionClass.getAnnotation(StandardizerActionInfo.class);
        // A class without the annotation needs the Standardizer licence.
        String license = info == null ? LicenseHandler.STANDARDIZER : info.license();
        // An empty value is treated like a missing one: the Standardizer licence.
        if (license == null || license.isEmpty()) {
            license = LicenseHandler.STANDARDIZER;
        }
        // NO_LICENSE matches ignoring case, and null signals that no licence is needed.
        return StandardizerActionInfo.NO_LICENSE.equalsIgnoreCase(license) ? null : license;
    }

    /**
     * Tells whether the action class may run in the given licence environment.
     */
    public static boolean isLicensed(Class<?> actionClass, String env) {
        String license = getLicense(actionClass);
        return license == null || LicenseHandler.getInstance().isLicensed(license, env);
    }

    /**
     * Throws a {@link LicenseException} if the action class may not run in the given licence
     * environment.
     */
    public static void checkLicense(Class<?> actionClass, String env) throws LicenseException {
        String license = getLicense(actionClass);
        // A class that needs no licence never throws here.
        if (license != null && !LicenseHandler.getInstance().isLicensed(license, env)) {
            throw new LicenseException(license, env);
        }
    }
}
