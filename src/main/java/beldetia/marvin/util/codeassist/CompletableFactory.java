package beldetia.marvin.util.codeassist;

/**
 * Reads completable items from their stored text forms.
 */
public final class CompletableFactory {

    private CompletableFactory() {
    }

    /**
     * A macro from a line of the macros file: name, expression and description separated by tabs, with
     * line breaks and tabs inside the fields written as {@code \n} and {@code \t}.
     * @return the macro, or null if the line has no name and expression
     */
    public static UserDefinedCompletable parseAsMacro(String line) {
        // Limit -1 keeps trailing empty fields, so "name\texpr\t" gives three fields with an empty
        // description.
        String[] f = line.split("\t", -1);
        // A line without both a name and an expression, such as a blank line, yields no macro.
        if (f.length < 2 || f[0].isEmpty() || f[1].isEmpty()) {
            return null;
        }
        return new UserDefinedCompletable(unescape(f[0]), unescape(f[1]), f.length > 2 ? unescape(f[2]) : "");
    }

    /** Turns the escapes {@code \n}, {@code \t} and {@code \\} back into their characters. */
    static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the end, or before a character other than n or t, is copied
            // unchanged.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == 'n') {
                    sb.append('\n');
                    i++;
                    continue;
                } else if (n == 't') {
                    sb.append('\t');
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
