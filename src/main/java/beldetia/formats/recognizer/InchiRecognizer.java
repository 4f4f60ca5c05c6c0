package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.formats.MFileFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * InChI recognizer. The algorithm is based on the InChI file structure: starts with "InChI=" and the digit of the
 * InChI level, as a one-digit number.
 */
public class InchiRecognizer extends Recognizer {

    /**
     * Evaluates one group of lines and returns with the necessity of calling again.
     *
     * @param line The current line.
     * @param lineNumber The line number of the current line.
     *
     * @return The recognition result and the format names.
     */
    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        final List<String> formatNamesToRemove = new ArrayList<>();
        if (isInchiLine(line)) {
            needsMore = false;
            return new Pair(Boolean.TRUE, Arrays.asList("inchi"));
        } else if (!line.startsWith("AuxInfo=")) {
            formatNamesToRemove.add("inchi");
            needsMore = false;
        }
        return new Pair(Boolean.FALSE, formatNamesToRemove);
    }

    /**
     * The string must start with "InChI=" and have a digit at index 6, e.g. "InChI=1S/...". The
     * length check keeps charAt(6) in range.
     */
    public static boolean isInchiLine(String s) {
        if (s.length() > 6) {
            return (s.startsWith("InChI=") && Character.isDigit(s.charAt(6)));
        }
        return false;
    }

    @Override
    String guessFormat(String line) {
        if (isInchiLine(line)) {
            return MFileFormat.INCHI.getName();
        }
        else {
            return null;
        }
    }
}
