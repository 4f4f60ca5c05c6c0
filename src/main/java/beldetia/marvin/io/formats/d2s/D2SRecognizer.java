package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.ByteVector;
import beldetia.formats.recognizer.Recognizer;
import beldetia.formats.recognizer.RecognizerList;
import beldetia.util.LoggingUtil;

import java.util.logging.Logger;

import org.apache.tika.Tika;

public class D2SRecognizer extends Recognizer {

    private String ourFormat;

    public D2SRecognizer (String fmt) {
        ourFormat = fmt;
    }

    ByteVector data = new ByteVector();

    int nbChars;
    int nbLetters;
    int nbWhitespace;

    @Override
    public void tryToRecognize (String line, int linenum, RecognizerList reclist) {

        int i = line.length();

        // Counters accumulate across lines, so the ratios below judge all input seen so far.
        while (--i >= 0) {
            char c = line.charAt(i);
            // control characters mean the input is not free text
            if (Character.getType(c) == Character.CONTROL) {
                reclist.remove("d2s");
                return;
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
            reclist.remove("d2s");
        }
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
        return false;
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

        // Any detected type only means more data is needed; this never reports success.
        if (mime == null) {
            return Result.Failed;
        } else {
            return Result.NeedsMore;
        }
    }


    private static final Logger logger = LoggingUtil.getLogger(D2SRecognizer.class);
}
