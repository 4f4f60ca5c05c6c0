package beldetia.sss.search;

/**
 * Helpers about molecule formats.
 */
public final class MoleculePropertiesUtil {

    private MoleculePropertiesUtil() {
    }

    /**
     * Returns true for the Daylight line formats (SMILES, SMARTS and their extended forms),
     * which write one structure per line and carry no property fields. Format options after a
     * colon are ignored.
     */
    public static boolean isDaylightFormat(String format) {
        if (format == null) {
            return false;
        }
        String f = format.trim().toLowerCase();
        // Options follow a colon, so "SMILES:u" is checked as "smiles".
        int colon = f.indexOf(':');
        if (colon >= 0) {
            f = f.substring(0, colon);
        }
        return f.equals("smiles") || f.equals("smarts") || f.equals("cxsmiles") || f.equals("cxsmarts")
                || f.equals("smi") || f.equals("sma") || f.equals("cxsmi") || f.equals("cxsma");
    }

    /**
     * Lets non-string format values be tested by their string form; null is never a line format.
     */
    public static boolean isDaylightFormat(Object format) {
        return format != null && isDaylightFormat(format.toString());
    }
}
