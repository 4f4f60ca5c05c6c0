package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A Base64 string recognizer. Only checks whether these lines contain only base64 specific characters. It doesn't 
 * evaluate the decoded string.
 */
@Deprecated
public class Base64Recognizer extends Recognizer {

    /**
     * Evaluates one group of lines and returns with the necessity of calling again.
     *
     * @param line         Input line.
     * @param lineNumber   The line number of the input line.
     *
     * @return {true, formatName}.
     */
    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        final List<String> formatNamesToRemove = new ArrayList<>();
        if (lineNumber == 1) {
            if (canBeBase64Line(line)) {
                // A valid first line that starts with "H4" followed by 's', 't', 'u' or 'v' is
                // accepted at once. Any other valid first line leaves needsMore as it is.
                if (line.length() > 2 && line.startsWith("H4")) {
                    char c = line.charAt(2);
                    if (c == 's' || c == 't' || c == 'u' || c == 'v') {
                        needsMore = false;
                        return new Pair(Boolean.TRUE, Arrays.asList("base64"));
                    }
                }
            } else {
                formatNamesToRemove.add("base64");
                needsMore = false;
            }
        } else {
            // From the second line on, one line decides. A valid line only keeps base64 in place
            // and does not confirm it.
            if (canBeBase64Line(line)) {
                needsMore = false;
            } else {
                formatNamesToRemove.add("base64");
                needsMore = false;
            }
        }
        return new Pair(Boolean.FALSE, formatNamesToRemove);
    }

    /**
     * Checks whether the given string can be Base64 string (only checks the allowed chars, doesn't decode the string).
     *
     * @param str Input string.
     *
     * @return {@code true} if the line can be Base64 string.
     */
    public static boolean canBeBase64(String str) {
        // Each line is checked on its own, so line breaks between lines are allowed. An empty
        // string has no lines and passes.
        BufferedReader br = new BufferedReader(new StringReader(str));
        String l;
        try {
            while ((l = br.readLine()) != null) {
                if (!canBeBase64Line(l)) {
                    return false;
                }
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the given string can be Base64 string (only checks the allowed chars, doesn't decode the string).
     *
     * @param line Input string.
     *
     * @return {@code true} if the line can be Base64 string.
     */
    public static boolean canBeBase64Line(String line) {
        // The length must be a multiple of 4, meaning the low two bits are zero. An empty line
        // passes.
        if ((line.length() & 3) != 0) {
            return false;
        }
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // '=' is only allowed as padding: as the last char, or as the second-last when the
            // last is also '='. "QQ==" passes; "Q=Q=" fails.
            if ((c == '=')) {
                if (i == line.length() - 1) {
                    return true;
                }
                if (i == line.length() - 2) {
                    return (line.charAt(i + 1) == '=');
                }
                return false;
            } else if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '+' && c != '/') {
                return false;
            }
        }
        return true;
    }
}
