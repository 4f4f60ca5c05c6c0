package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Recognizer implementation for the Gaussian gout file format.
 */
public class GoutRecognizer extends Recognizer {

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

        Set<String> formatNamesToRemove = new HashSet<>();
        // Input that ends by line 8 drops gout. A marker on this same line can still confirm it
        // through the returns below.
        if (lineNumber <= 8 && isLastLine()) {
            needsMore = false;
            formatNamesToRemove.add("gout");
        }

        if (lineNumber == 1) {
            if (line.startsWith(" Initial command.") ||
                    line.startsWith(" Entering Gaussian")) {
                needsMore = false;
                return new Pair(Boolean.TRUE, Arrays.asList("gout"));
            }
        } else if (lineNumber >= 2 && lineNumber <= 4) {
            if (line.startsWith(" Initial command.")) {
                needsMore = false;
                return new Pair(Boolean.TRUE, Arrays.asList("gout"));
            }
        } else if ((lineNumber == 7 || lineNumber == 8) &&
                (line.startsWith(" Copyright") || line.startsWith(" This is the"))) {
            needsMore = false;
            return new Pair(Boolean.TRUE, Arrays.asList("gout"));
        }

        // Line 8 is the last chance; without a marker the search ends here.
        if (lineNumber == 8) {
            formatNamesToRemove.add("gout");

            needsMore = false;
        }
        return new Pair(Boolean.FALSE, formatNamesToRemove);
    }
}
