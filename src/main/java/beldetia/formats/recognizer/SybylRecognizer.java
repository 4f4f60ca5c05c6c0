/*
 * Recognizes Sybyl from a single header line whose first four characters pass
 * checkPositiveInteger's bit test and whose next four are ' MOL'. Any other line clears needsMore,
 * so a verdict comes on the first call.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SybylRecognizer extends Recognizer {

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String str, int lineNumber) {
        List<String> formatNamesToRemove = new ArrayList<>();
        int l;
        l = str.length();

        // first line, sybyl, example: "  15726  MOL0000                      "
        if (l >= 8 && (RecognizerUtil.checkPositiveInteger(str, 0, 4) & 2) != 0) {
            if (str.substring(4, 8).equals(" MOL")) {
                return new Pair<>(true, Arrays.asList("sybyl"));
            }
        }

        if (lineNumber == 1) {
            formatNamesToRemove.add("sybyl");
        }
        needsMore = false;
        return new Pair<>(false, formatNamesToRemove);
    }
}
