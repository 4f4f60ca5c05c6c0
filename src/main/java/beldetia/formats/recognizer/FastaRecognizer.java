package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Recognizer implementation for the FASTA file format.
 */
public class FastaRecognizer extends Recognizer {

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
        final List<String> formatNamesToRemove = new ArrayList<>();
        // Line 1 must be a '>' header line; otherwise fasta is dropped at once.
        if (lineNumber == 1) {
            if (isLegalFastaCommentLine(line)) {
                needsMore = true;
            } else {
                formatNamesToRemove.add("fasta");
                needsMore = false;
            }
        } else {
            needsMore = false;
            // A second header right after the first means there is no sequence, so the input is
            // rejected.
            if (isLegalFastaCommentLine(line)) {
                formatNamesToRemove.add("fasta");
                return new Pair(Boolean.FALSE, formatNamesToRemove);
            }
            int validCharCount = 0;
            for (int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);
                if (Character.isLetter(ch) || ch == '-' || ch == '*') {
                    validCharCount++;
                }
            }
            // More than half the chars must be letters, '-' or '*'. For example, a 10-char line
            // needs at least 6. An empty line fails, because 0 > 0 is false.
            if (validCharCount > line.length() / 2) {
                return new Pair(Boolean.TRUE, Arrays.asList("fasta"));
            } else {
                formatNamesToRemove.add("fasta");
            }
        }
        return new Pair(Boolean.FALSE, formatNamesToRemove);
    }

    private boolean isLegalFastaCommentLine(String line) {
        return line.length() > 0 && line.charAt(0) == '>';
    }
}
