package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Arrays;
import java.util.Collection;

/**
 * Recognizer implementation for the CDX file format.
 */
public class CDXRecognizer extends Recognizer {

    /**
     * Evaluates the current line.
     *
     * @param line       The current line.
     * @param lineNumber The line number, starting with 1, for for the actual line.
     *
     * @return The next formats to iterate with and the necessity of evaluating more lines. Test is needed for the next
     * line <code>(true)</code> or the result is already reached <code>(false)</code>.
     */
    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        // The verdict always comes from the first line, so needsMore is cleared before any check.
        needsMore = false;
        if (!line.startsWith("VjCD0100") || line.length() < 12) { // only the 0100 version
            return new Pair(Boolean.FALSE, Arrays.asList("cdx"));
        }
        char[] c = line.toCharArray();
        // The four chars after the 8-char header must have low bytes 4, 3, 2, 1, that is 12 - i
        // for i = 8..11. The byte cast keeps only the low 8 bits of each char.
        for (int i = 8; i < 12; i++) {
            final int b = ((byte) c[i]) & 0xFF;
            if (b != 12 - i) {
                return new Pair(Boolean.FALSE, Arrays.asList("cdx"));
            }
        }

        return new Pair(Boolean.TRUE, Arrays.asList("cdx"));
    }
}
