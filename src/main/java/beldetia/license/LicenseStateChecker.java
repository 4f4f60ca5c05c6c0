package beldetia.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Decides from its dates whether a licence is expired, about to expire or invalid. Dates are
 * {@code yyyy-MM-dd}, or "Never"; a licence stays valid until the end of its expiration day.
 */
public final class LicenseStateChecker {

    /** A licence is about to expire this long before its expiration. */
    static final long ABOUT_TO_EXPIRE_PERIOD = 30L * 24 * 60 * 60 * 1000;

    private LicenseStateChecker() {
    }

    /**
     * @return the last millisecond at which the licence is valid, {@link Long#MAX_VALUE} for a
     *         licence that never expires, or {@link Long#MIN_VALUE} if the date is missing or
     *         cannot be parsed
     */
    public static long getExpirationTime(License lic) {
        return endOfDay(lic.getExpirationDate());
    }

    private static long endOfDay(String date) {
        if (date == null) {
            return Long.MIN_VALUE;
        }
        if (License.NEVER_EXPIRES.equalsIgnoreCase(date.trim())) {
            return Long.MAX_VALUE;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        sdf.setLenient(false);
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(sdf.parse(date.trim()));
            c.add(Calendar.DAY_OF_MONTH, 1);
            return c.getTimeInMillis() - 1;
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    public static boolean isExpired(License lic) {
        return isExpired(lic, System.currentTimeMillis());
    }

    /** @return true if the licence is no longer valid at the given time */
    public static boolean isExpired(License lic, long time) {
        long exp = getExpirationTime(lic);
        return exp != Long.MIN_VALUE && time > exp;
    }

    public static boolean isAboutToExpire(License lic) {
        return isAboutToExpire(lic, System.currentTimeMillis());
    }

    /** @return true if the licence is valid at the given time but expires within 30 days */
    public static boolean isAboutToExpire(License lic, long time) {
        long exp = getExpirationTime(lic);
        return exp != Long.MIN_VALUE && exp != Long.MAX_VALUE && time <= exp
                && exp - time < ABOUT_TO_EXPIRE_PERIOD;
    }

    /**
     * @return true if the licence lacks a product name or licensee, or its expiration date is
     *         missing or malformed
     */
    public static boolean isInvalid(License lic, long time) {
        return lic.getSoftware() == null || lic.getLicensee() == null
                || getExpirationTime(lic) == Long.MIN_VALUE;
    }

    /**
     * The state of a licence now; a licence that was not read from a verified licence file is
     * invalid whatever its dates.
     */
    public static LicenseValidationState getValidation(License lic) {
        return LicenseValidationState.fromText(LicenseReader.getInstance().getValidationState(lic, 0));
    }
}
