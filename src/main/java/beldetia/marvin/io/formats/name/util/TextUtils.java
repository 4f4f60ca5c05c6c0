package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers of name import.
 */
public class TextUtils {

    private TextUtils() {
    }

    /**
     * Splits at every occurrence of the separator, keeping empty fields (also trailing ones):
     * "a,,b," gives "a", "", "b", "".
     */
    public static String[] split(String s, char sep) {
        List<String> res = new ArrayList<>();
        int start = 0;
        // Unlike String.split, trailing empty fields stay. A string without the separator gives
        // one field, and "" gives {""}.
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            res.add(s.substring(start, i));
            start = i + 1;
        }
        res.add(s.substring(start));
        return res.toArray(new String[0]);
    }
}
