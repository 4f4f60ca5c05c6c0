package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Cube recognizer.
 */
@Deprecated
public class CubeRecognizer extends XYZRecognizer {

    /**
     * Evaluates one group of lines and returns with the necessity of calling again.
     *
     * @param line         The current line.
     * @param lineNumber   The line number of the current line.
     *
     * @return The recognition result and the format names.
     */
    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        final List<String> formatNamesToRemove = new ArrayList<>();
        // Input ending before line 7 is too short for a cube header.
        if (isLastLine() && lineNumber < 7) {
            needsMore = false;
            formatNamesToRemove.add("cube");
        }
        if (lineNumber >= 3) {
            // Lines 3 to 6 must each hold an integer followed by three reals.
            if (lineNumber >= 3 && lineNumber < 7) { // 6 is the min of the lines in the structure part
                if (!isCubeLine(line, 3)) {
                    needsMore = false;
                    formatNamesToRemove.add("cube");
                }
            } else if (lineNumber == 7) { // 6: index of the first line of the structure part
                needsMore = false;
                if (isCubeLine(line, 4)) {
                    return new Pair(Boolean.TRUE, Arrays.asList("cube"));
                } else {
                    formatNamesToRemove.add("cube");
                }
            }
        }
        return new Pair(Boolean.FALSE, formatNamesToRemove);

    }

    /**
     * <pre>
     * First variant of the CUBE files:
     *     2    0    0    0
     *     2    1.86603000      0.00000000      0.00000000
     *     3    0.00000000      1.21320000      0.00000000
     *     4    0.00000000      0.00000000      2.26798000
     * Second variant of the CUBE files:
     *     3   -4.409055.227415.110057   89.840741
     *    16   -0.559340.858700.000000    0.736212
     *     7   -0.562104.545440.000000    0.556532
     *
     * The difference is the existence of space before positions.
     * </pre>
     *
     * @param line  Line candidate.
     * @param count Number of reals that are expected.
     *
     * @return {@code true} if the line is a cube line.
     */
    public static boolean isCubeLine(String line, int count) {
        // The first token must be an optional '-' and then digits; a lone "-" passes because the
        // loop does not run. A negative result from findReals rejects the line.
        int i;
        if ((i = findNonWS(line, 0)) < 0) {
            return false;
        }
        int j = findWS(line, i);
        char c = line.charAt(i);
        if (c != '-' && (c < '0' || c > '9')) {
            return false;
        }
        for (int k = i + 1; k < j; k++) {
            c = line.charAt(k);
            if (c < '0' || c > '9') {
                return false;
            }
        } // check prefix
        return (findReals(line, j, count) >= 0);
    }
}
