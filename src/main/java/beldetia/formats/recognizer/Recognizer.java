package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Collection;
import java.util.Collections;

/**
 * A Recognizer tries to identify a format, or take part in format identificaton by incomplete data.
 * <p/>
 * A recognizer addresses a number of format names. Recognition starts with the first line of input; as long as {@link #needsMore()} returns
 * {@code true}, further lines may be passed to it.
 */
public abstract class Recognizer {

    /**
     * Set once through setLastLine and never reset, so a Recognizer instance serves only one
     * input.
     */
    private boolean lastLine = false;
    /**
     * Subclasses must set this to false themselves; otherwise RecognitionSubsystem keeps asking
     * for lines until the candidate set is empty.
     */
    protected boolean needsMore = true;

    /**
     * Tries to recognize internal format name from a single line. This method may be called multiple times.
     *
     * @param line    The line to be recognized.
     * @param linenum The number of the line within the input.
     * @param reclist The list of possible formats, updated according to the recognition result.
     * @deprecated Use {@link #tryToRecognize(String, int)}.
     */
    @Deprecated
    public void tryToRecognize(final String line, final int linenum, final RecognizerList reclist) {
        // Maps the pair result onto the old list API: on a positive result, only the reported
        // names are kept, joined with spaces because removeAllExcept splits on whitespace.
        final Pair<Boolean, Collection<String>> result = tryToRecognize(line, linenum);
        if (result.left()) {
            final StringBuilder sb = new StringBuilder();
            for (final String subFormatName : result.right()) {
                sb.append(subFormatName).append(" ");
            }
            // A positive result with no names would leave nothing to delete here; the assert
            // guards only when assertions are on.
            assert sb.length() != 0;
            sb.deleteCharAt(sb.length() - 1); // delete the last space
            reclist.removeAllExcept(sb.toString());
        }
        else {
            for (final String subFormatName : result.right()) {
                reclist.remove(subFormatName);
            }
        }
    }

    /**
     * Returns whether further input lines are needed or not.
     *
     * @return {@code true} if further input lines are needed.
     */
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Always returns {@code 0}.
     *
     * @return {@code 0}.
     * @deprecated Lines are processed and stored by {@link RecognitionSubsystem}
     */
    @Deprecated
    public int getLastProcessedLineNum() {
        return 0;
    }

    /**
     * Update the list of the yet-to-recognize data (format(s)) with the newly recognized data (line). If a format (one or more) is/are recognized, then a
     * collection with only that/those one(s) is returned as the second item of the returned pair. It is the responsibility of the implementor to make sure
     * all and only the negative results are passed in.
     *
     * @param line       The line to recognize from.
     * @param lineNumber What number of line is this. 1 based
     * @return Two values collected in a pair: {@code true} (or {@code false}) value indicates if a format is successfully recognized or not. The collection
     * contains either the recognized format(s) or the excluded format(s).
     */
    public Pair<Boolean, Collection<String>> tryToRecognize(final String line, final int lineNumber) {
        // The default never recognizes or excludes anything, and needsMore stays true.
        return new Pair<>(false, Collections.<String>emptyList());
    }

    public boolean isLastLine() {
        return lastLine;
    }

    /**
     * Package-private so that only the subsystem marks the last line.
     */
    void setLastLine() {
        lastLine = true;
    }

    String guessFormat(final String line) {
        return null;
    }

}
