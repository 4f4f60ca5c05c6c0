package beldetia.naming.n2s;

/**
 * Handles names written in Chinese or Japanese script: finds the language of a name, checks its
 * licence, and folds the full-width Latin letters, digits and punctuation of East Asian input
 * to ASCII.
 */
public class LanguageRewriter {

    private LanguageRewriter() {
    }

    /** Whether the character belongs to the Chinese or Japanese scripts or their punctuation. */
    public static boolean isAsianNameChar(char c) {
        Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
        // Full-width forms and CJK punctuation count as name characters here, although getLanguage
        // ignores them.
        return b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || b == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || b == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || b == Character.UnicodeBlock.HIRAGANA
                || b == Character.UnicodeBlock.KATAKANA
                || b == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS
                || b == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    /**
     * The language of a text: "ja" if it has kana, "zh" if it has ideographs only, null otherwise.
     */
    static String getLanguage(String text) {
        String res = null;
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock b = Character.UnicodeBlock.of(text.charAt(i));
            // Kana decides at once: a text with any kana is Japanese, even when ideographs come
            // first.
            if (b == Character.UnicodeBlock.HIRAGANA || b == Character.UnicodeBlock.KATAKANA
                    || b == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS) {
                return "ja";
            }
            if (b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || b == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
                // Ideographs alone only suggest Chinese, so the scan goes on in case kana follow.
                // Text with only punctuation or full-width forms gives null.
                res = "zh";
            }
        }
        return res;
    }

    /**
     * Checks the licence of the language of a token that the lexer did not know, so an
     * unlicensed Chinese or Japanese name is reported as such rather than as an unknown word.
     * @throws beldetia.license.LicenseException if the language is not licensed
     */
    public static void reportMissingLicense(String token) {
        String lang = getLanguage(token);
        // A null language means English, and no extra licence is checked here.
        if (lang != null) {
            N2S.checkLicense(lang);
        }
    }

    /**
     * Records the language of the name in the conversion state and folds full-width forms
     * (U+FF01..U+FF5E) and the ideographic space to ASCII.
     */
    public static String rewrite(String name) {
        String lang = getLanguage(name);
        if (lang != null) {
            // The language is set but never cleared here; N2S.convert starts each name with a
            // fresh State.
            N2S.getState().language = lang;
        }
        StringBuilder sb = null;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Full-width forms lie 0xFEE0 above ASCII: U+FF21, full-width A, becomes U+0041 'A'.
            // The ideographic space U+3000 becomes ' '.
            char r = c >= '\uFF01' && c <= '\uFF5E' ? (char) (c - 0xFEE0) : c == '\u3000' ? ' ' : c;
            // The builder is made only at the first changed character, so a name with nothing to
            // fold is returned as the same object.
            if (r != c && sb == null) {
                sb = new StringBuilder(name.substring(0, i));
            }
            if (sb != null) {
                sb.append(r);
            }
        }
        return sb == null ? name : sb.toString();
    }
}
