package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Mol2 recognizer.
 */
public class Mol2Recognizer extends Recognizer {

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
        int l = line.length();
        // The first 17 chars are compared with the record tag case-insensitively.
        if (l >= 17 && line.substring(0, 17).toLowerCase().equals("@<tripos>molecule")) {
            needsMore = false;
            return new Pair(Boolean.TRUE, Arrays.asList("mol2"));
        }
        // if blank line or starts with # character
        if (!(line.startsWith("#") || line.trim().length() == 0)) {
            formatNamesToRemove.add("mol2");
            needsMore = false;
        }

        return new Pair(Boolean.FALSE, formatNamesToRemove);
    }
}
