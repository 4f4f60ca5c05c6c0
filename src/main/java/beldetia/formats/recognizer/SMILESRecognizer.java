/*
 * Classifies text lines as SMILES, CXSMILES, SMARTS or CXSMARTS. Each syntax test is handed to a
 * new SmilesLineRecognizer built for that one line. tryToRecognize works line by line. A line with
 * a CX extension gives an immediate positive answer. Any other line reports which of the four
 * names it rules out, and needsMore is cleared once all four are excluded or too many non-comment
 * lines have been read. guessFormat gives a single best name for one isolated line, and the static
 * helpers expose the individual tests.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Recognizer for SMILES, CXSMILES, SMARTS and CXSMARTS.
 */
@Deprecated
public class SMILESRecognizer extends Recognizer {

    /**
     * Limit compared against lineNumber minus the comment lines counted so far; once it is
     * exceeded, tryToRecognize clears needsMore.
     */
    private static int MAX_NUMBER_OF_LINES_READ = 5;

    /**
     * Maps each candidate format to the lower-case name placed in the returned collections.
     */
    private static enum SmilesFormats {
        SMILES ("smiles"),
        CXSMILES ("cxsmiles"),
        SMARTS ("smarts"),
        CXSMARTS ("cxsmarts");

        private final String formatName;

        SmilesFormats(String formatName) {
            this.formatName = formatName;
        }
    }

    /**
     * Comment lines counted by this instance, subtracted from lineNumber so they do not count
     * toward MAX_NUMBER_OF_LINES_READ.
     */
    private int numCommentLines = 0;

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        List<String> formatNamesToRemove = new ArrayList<>();
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(line);
        // Empty and '#' lines are left to the base class; the length check must come first because
        // the SMILES test reads charAt(0).
        if (line.length() == 0 || smilesLineRecognizer.isComment()) {
            return super.tryToRecognize(line, lineNumber);
        }
        // A CX extension on a valid base line is decisive, so recognition returns true with only
        // the CX name.
        if (smilesLineRecognizer.isCxSmiles()) {
            needsMore = false;
            return new Pair<>(true, Arrays.asList(SmilesFormats.CXSMILES.formatName));

        }
        if (smilesLineRecognizer.isCxSmarts()) {
            needsMore = false;
            return new Pair<>(true, Arrays.asList(SmilesFormats.CXSMARTS.formatName));

        }
        // Excluding SMILES also excludes CXSMILES, since isCxSmiles requires canBeSmiles to hold.
        if (!smilesLineRecognizer.canBeSmiles()) {
            formatNamesToRemove.add(SmilesFormats.SMILES.formatName);
            formatNamesToRemove.add(SmilesFormats.CXSMILES.formatName);
        }
        if (!smilesLineRecognizer.canBeSmarts()) {
            formatNamesToRemove.add(SmilesFormats.SMARTS.formatName);
            formatNamesToRemove.add(SmilesFormats.CXSMARTS.formatName);
        }

        // All four names are excluded only when both tests fail, which puts exactly four entries
        // in the list.
        if (needsMore && formatNamesToRemove.size() >= SmilesFormats.values().length) {
            needsMore = false;
        }
        if (smilesLineRecognizer.isComment()) {
            numCommentLines++;
        }
        if (needsMore && lineNumber - numCommentLines > MAX_NUMBER_OF_LINES_READ) {
           needsMore = false;
        }
        // False with a removal list means undecided; the list names what this line ruled out and
        // may be empty.
        return new Pair<>(false, formatNamesToRemove);
    }

    /**
     * Check whether the line can be interpreted as a SMILES. Comments are also
     * considered as SMILES.
     *
     * @param str
     */
    public static boolean canBeSMILES(String str) {
        // A fresh instance per call, so no test result is reused between calls.
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(str);
        return smilesLineRecognizer.canBeSmiles();
    }

    /**
     * Check whether the line can be interpreted as a SMARTS. Comments are also
     * considered as SMARTS.
     *
     * @param str
     */
    public static boolean canBeSMARTS(String str) {
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(str);
        return smilesLineRecognizer.canBeSmarts();
    }

    /**
     * @param line
     * @return true if string is a comment
     */
    public static boolean isComment(String line) {
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(line);
        return smilesLineRecognizer.isComment();
    }

    /**
     * @param str
     * @return true if line is a SMILES followed by a |<cxsmiles extension>| part.
     */
    public static boolean isCxSMILESLine(String str) {
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(str);
        return smilesLineRecognizer.isCxSmiles();
    }

    /**
     * Order matters: a CXSMILES line also passes canBeSmiles, and a line valid as both SMILES and
     * SMARTS is reported as smiles. Comments and lines matching nothing yield null.
     */
    @Override
    String guessFormat(String line) {
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(line);
        if (smilesLineRecognizer.isComment()) {
            return null;
        }
        if (smilesLineRecognizer.isCxSmiles()) {
            return SmilesFormats.CXSMILES.formatName;
        }
        if (smilesLineRecognizer.isCxSmarts()) {
            return SmilesFormats.CXSMARTS.formatName;
        }
        if (smilesLineRecognizer.canBeSmiles()) {
            return SmilesFormats.SMILES.formatName;
        }
        if (smilesLineRecognizer.canBeSmarts()) {
            return SmilesFormats.SMARTS.formatName;
        }
        return null;
    }
}
