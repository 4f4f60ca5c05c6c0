/*
 * Checks numeric registration codes by divisibility. A valid code is a multiple of a base prime
 * and of the version prime chosen by CURRENT_VERSION. The first category prime that divides a
 * valid code selects a maximum search count. Cluster codes use another base prime, and string
 * inputs are parsed to long first.
 */
package beldetia.jchem.base.search;

/**
 * This class is responsible for handling and supporting registration code.
 */
public class ObsoleteRegistrationCodeSupport {
    private static final int BASE_PRIM_FOR_REGISTRATION_CODE = 997;
    private static final int BASE_PRIM_FOR_CLUSTER_REGISTRATION_CODE = 991;
    private static final int CURRENT_VERSION = 0;
    private static final int[] CODES_FOR_VERSIONS =
            {499, 503, 509, 521, 523, 541, 547, 557, 563, 569, 571};
    private static final int[] CODES_FOR_CATEGORIES =
            {0, 2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71};
    private static final int[] SEARCH_COUNTS_FOR_CATEGORIES =
            {1, 2, 3, 4, 6, 8, 10, 13, 16, 20, 25, 30, 35, 40, 50, 60, 80, 100, 125, 150, Integer.MAX_VALUE};

    public long clusterRegistrationCode;
    public String cartridgeRegistrationCode;
    public long registrationCode;


    public ObsoleteRegistrationCodeSupport() {
        clusterRegistrationCode = 0;
        // The cartridge code starts as the decimal text of the cluster code.
        cartridgeRegistrationCode = "" + clusterRegistrationCode;

        registrationCode = 0;
    }

    /**
     * Determines the category of the registration code.
     *
     * @param registrationCode
     *         a registration code
     * @return the category of the registration code or 0 if it is not valid or has no category
     */
    public static int getCategoryFromRegistrationCode(long registrationCode) {
        // Zero is rejected first, since zero is divisible by every prime.
        if (registrationCode != 0 && isValidRegistrationCode(registrationCode)) {
            // Starting at index 1 skips the 0 entry, which isDivisible would divide by and throw
            // ArithmeticException. Example: a valid code that is a multiple of 3 but not of 2
            // stops at category 2.
            int category = 1;
            boolean found = false;
            while (!found && category < CODES_FOR_CATEGORIES.length) {
                if (isDivisible(registrationCode, CODES_FOR_CATEGORIES[category])) {
                    found = true;
                } else {
                    category++;
                }
            }
            return found ? category : 0;
        }
        return 0;
    }

    /**
     * Gives the maximal number of structures which has to be found for search
     *
     * @param registrationCode
     *         trial registration code
     * @return number of structures
     */
    public static int getMaxSearchCountFromRegistrationCode(long registrationCode) {
        int category = getCategoryFromRegistrationCode(registrationCode);
        // Category 0, returned for invalid codes or codes with no category prime, maps to 1, and
        // category 20 maps to Integer.MAX_VALUE; category 2 gives 3.
        return SEARCH_COUNTS_FOR_CATEGORIES[category];
    }

    private static boolean isDivisible(long dividend, int divisor) {
        // Integer division truncates, so the product equals the dividend only when the remainder
        // is zero; 10 / 3 * 3 is 9, not 10.
        return (dividend / divisor * divisor == dividend);
    }

    public static boolean isValidRegistrationCode(long rCode) {
        if (!isDivisible(rCode, BASE_PRIM_FOR_REGISTRATION_CODE)) {
            return false;
        }
        // With CURRENT_VERSION 0 the loop checks only the first entry of CODES_FOR_VERSIONS; a
        // larger value would also accept the earlier entries.
        int i = CURRENT_VERSION;
        while (i >= 0) {
            if (isDivisible(rCode, CODES_FOR_VERSIONS[i])) {
                return true;
            }
            i--;
        }
        return false;
    }

    public static boolean isValidClusterRegistrationCode(long rCode) {
        if (!isDivisible(rCode, BASE_PRIM_FOR_CLUSTER_REGISTRATION_CODE)) {
            return false;
        }
        int i = CURRENT_VERSION;
        while (i >= 0) {
            if (isDivisible(rCode, CODES_FOR_VERSIONS[i])) {
                return true;
            }
            i--;
        }
        return false;
    }

    public static boolean isValidRegistrationCode(String rCodeString) {
        // Any parse failure, including a null or non-numeric string, returns false instead of
        // throwing.
        try {
            long rCode = Long.parseLong(rCodeString);
            return isValidRegistrationCode(rCode);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidClusterRegistrationCode(String rCodeString) {
        try {
            long rCode = Long.parseLong(rCodeString);
            return isValidClusterRegistrationCode(rCode);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidCartridgeRegistrationCode(String rCodeString) {
        return rCodeString.equals("fs56OC");
    }
}
