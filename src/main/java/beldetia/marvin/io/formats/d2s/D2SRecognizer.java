package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.ByteVector;
import beldetia.common.util.Pair;
import beldetia.formats.recognizer.Recognizer;
import beldetia.util.LoggingUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;

import org.apache.tika.Tika;

/**
 * Recognizes documents: the types Tika detects in the first bytes (HTML, PDF, office files) at
 * once, and free text (mostly letters, with whitespace between words) when the input ends.
 */
public class D2SRecognizer extends Recognizer {

    /** The bytes of the input kept for type detection. */
    private static final int DETECTED_SIZE = 4096;

    private String ourFormat;

    public D2SRecognizer (String fmt) {
        ourFormat = fmt;
    }

    ByteVector data = new ByteVector();

    int nbChars;
    int nbLetters;
    int nbWhitespace;

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize (String line, int linenum) {
        if (data.size() < DETECTED_SIZE) {
            data.addAll((line + "\n").getBytes());
            if (recognize() == Result.Recognized) {
                needsMore = false;
                return new Pair<>(true, Collections.singletonList(ourFormat));
            }
        }

        int i = line.length();

        // Counters accumulate across lines, so the ratios below judge all input seen so far.
        while (--i >= 0) {
            char c = line.charAt(i);
            // control characters mean the input is not free text
            if (Character.getType(c) == Character.CONTROL) {
                return notDocument();
            }

            ++nbChars;

            if (Character.isLetter(c)) {
                ++nbLetters;
            }
            if (Character.isWhitespace(c)) {
                ++nbWhitespace;
            }
        }
        if (notFreeTextLike()) {
            return notDocument();
        }
        return new Pair<>(false, Collections.<String>emptyList());
    }

    private Pair<Boolean, Collection<String>> notDocument () {
        needsMore = false;
        return new Pair<>(false, Collections.singletonList(ourFormat));
    }

    private boolean notFreeTextLike () {
        // At least half the characters must be letters; with 100 characters, 49 letters rejects
        // the input.
        if (nbLetters < nbChars / 2) {
            return true;
        }
        // At least one character in twenty must be whitespace; 100 characters need 5 spaces or
        // more.
        if (nbWhitespace < nbChars / 20) {
            return true;
        }
        // A whole input without whitespace is one word (a SMILES, a file name), not a text.
        return isLastLine() && nbWhitespace == 0;
    }

    /**
     * Result of recognition.
     */
    private enum Result {
        Recognized,
        Failed,
        NeedsMore
    };

    private Result recognize () {
        String mime = new Tika().detect(data.toArray());

        logger.fine("Currently recognized mime type: " + mime);

        if (mime == null) {
            return Result.Failed;
        }
        // plain text is judged by its characters; other types but the unknown are documents
        boolean document = mime.equals("text/html")
                || mime.startsWith("application/") && !mime.equals("application/octet-stream");
        return document ? Result.Recognized : Result.NeedsMore;
    }


    private static final Logger logger = LoggingUtil.getLogger(D2SRecognizer.class);
}
