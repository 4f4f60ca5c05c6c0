/*
 * Looks for a CDXML root tag in the opening lines, each trimmed and lowercased: a line starting
 * with "<cdxml" confirms the format and stops reading, while only XML declaration or doctype lines
 * ("<?x", "<!d") keep the search open.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Recognizer implementation for the CDXML file format.
 */
public class CDXMLRecognizer extends Recognizer {

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        final List<String> formatNamesToRemove = new ArrayList<>();
        final String l = line.trim().toLowerCase();
        if (l.startsWith("<cdxml")) {
            needsMore = false;
            return new Pair<Boolean, Collection<String>>(Boolean.TRUE, Arrays.asList("cdxml"));
        }
        if (!(l.startsWith("<?x") || l.startsWith("<!d"))) {
            formatNamesToRemove.add("cdxml");
            needsMore = false;
        }
        // Past line five, or at the end of input, the root tag is taken as absent.
        if (lineNumber > 5 || isLastLine()) {
            formatNamesToRemove.add("cdxml");
            needsMore = false;
        }
        return new Pair<Boolean, Collection<String>>(Boolean.FALSE, formatNamesToRemove);
    }
}
