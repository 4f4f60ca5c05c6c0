package beldetia.sss.search.datasgroup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the deuterium and tritium counts of a tautomer region from the data of its "BEC" data
 * group, written like "6e1D0T" (each count followed by its letter: electrons, deuterium, tritium).
 */
public final class ElectronAndDTMatchingChecker {

    /**
     * Only digits directly before the letter are read, so the electron part "6e" is matched by
     * neither pattern.
     */
    private static final Pattern D = Pattern.compile("(\\d+)D");
    private static final Pattern T = Pattern.compile("(\\d+)T");

    private ElectronAndDTMatchingChecker() {
    }

    /** The deuterium count of the region data, 0 if not given. */
    public static int getDCount(String data) {
        return count(D, data);
    }

    /** The tritium count of the region data, 0 if not given. */
    public static int getTCount(String data) {
        return count(T, data);
    }

    private static int count(Pattern p, String data) {
        if (data == null) {
            return 0;
        }
        Matcher m = p.matcher(data);
        // Only the first match is used. For example, "6e1D0T" gives D = 1 and T = 0. A count
        // beyond the int range makes parseInt throw NumberFormatException.
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }
}
