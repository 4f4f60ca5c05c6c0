package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Arrays;
import java.util.Collection;

/**
 * Used for recognizing the content of skc extension.
 */
public class SKCRecognizer extends Recognizer {

    /**
     * Checks whether the line starts with the skc signature bytes. Only one line is ever needed.
     *
     * @param line       the line to process
     * @param lineNumber the number of the current line
     * @return whether the line was recognized as skc, together with the "skc" format name
     */
    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(final String line, final int lineNumber) {
        // Decides from the first line alone; whatever the outcome, no further lines are requested.
        needsMore = false;
        // getBytes uses the platform default charset, so the signature check relies on those
        // characters keeping their single-byte values under that charset.
        if ((line == null) || (line.getBytes().length < 4)) {
            return new Pair<>(false, Arrays.asList("skc"));
        }

        final byte[] linebytes = line.getBytes();
        // search for the skc signature
        if ((linebytes[0] == 0x01) && (linebytes[1] == 0x03) && (linebytes[2] == 0x00) && (linebytes[3] == 0x04)) {
            return new Pair<>(true, Arrays.asList("skc"));
        }
        else {
            return new Pair<>(false, Arrays.asList("skc"));
        }
    }

}
