package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of regular expression replacements applied in the order they were added.
 */
public class StringRewriter {

    private final List<Pattern> patterns = new ArrayList<>();
    private final List<String> replacements = new ArrayList<>();

    /** Adds a rule: every match of the regular expression is replaced ($1 ... refer to groups). */
    public void replaceAll(String regex, String replacement) {
        patterns.add(Pattern.compile(regex));
        replacements.add(replacement);
    }

    public String rewrite(String s) {
        // Rules run in the order added, each on the previous result, so a later rule sees earlier
        // replacements.
        for (int i = 0; i < patterns.size(); i++) {
            Matcher m = patterns.get(i).matcher(s);
            // Without a match the string is left as it is.
            if (m.find()) {
                s = m.replaceAll(replacements.get(i));
            }
        }
        return s;
    }
}
