/*
 * Normalizes a compound name before parsing. get optionally decodes HTML character references and
 * italic tags, strips a trailing trademark or source qualifier, maps typographic punctuation,
 * brackets and dashes to ASCII, lowers letter case where the heuristics allow, turns spelled-out
 * Greek letters into the letters, collapses spaces, and finally turns a leading a- or b- into α-
 * or β-. Case lowering is the involved step: whole-name checks in toLowerCase decide whether to
 * keep the name as it is, then keepCharsUnchanged decides letter by letter.
 */
package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.StringRewriter;
import beldetia.naming.n2s.lex.data.NewStructureLexer;
import beldetia.naming.n2s.util.AutomatonRewriter;
import beldetia.util.LoggingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Standardize {

    public static String get(String name) {
        return get(name, true);
    }

    public static String get(String name, boolean decodeHTML) {
        return get(name, decodeHTML, true);
    }

    /**
     * Qualifiers are removed before trimming so the space they leave also goes, and toLowerCase
     * runs before fastRewriter2 and the regex rewriter so their lower-case keys can match letters
     * lowered here.
     */
    public static String get(String name, boolean decodeHTML, boolean trimQualifiers) {
        if (decodeHTML)
            name = decodeHTML(name);
        name = removeQualifiers(name, trimQualifiers);
        name = name.trim();// to remove trailing spaces
        name = fastRewriter.rewrite(name);
        name = toLowerCase(name);
        name = fastRewriter2.rewrite(name);
        name = rewriter.rewrite(name).trim();// to remove trailing spaces
        // Only the letter is replaced and the dash stays: a-ketoglutarate becomes α-ketoglutarate.
        if (name.startsWith("a-") || name.startsWith("A-")) {
            name = "\u03B1" + name.substring(1);
        }
        if (name.startsWith("b-") || name.startsWith("B-")) {
            name = "\u03B2" + name.substring(1);
        }
        return name;
    }

    /**
     * Arguments alternate between a text to find and its replacement; the ~digit~ entries turn
     * subscript markers into plain digits and the last turns the <plusmn/> tag into ±.
     */
    private static AutomatonRewriter fastRewriter = new AutomatonRewriter(
            "\u0092", "'",
            "\u0094", "\"",
            "\u30fb", ",",// KATAKANA MIDDLE DOT
            "\u2032", "'",// PRIME
            "\u2033", "\"",// DOUBLE PRIME
            "\u2034", "'''",// TRIPLE PRIME
            "\u2057", "\"\"",// QUADRUPLE PRIME
            "\u2018", "'",// LEFT SINGLE QUOTATION
            "\u2019", "'",//RIGHT SINGLE QUOTATION MARK
            "\u2010", "-",// HYPHEN
            "\u2012", "-",// FIGURE DASH
            "\u2013", "-",// EN DASH
            "\u2014", "-",// EM DASH
            "\u2015", "-",// HORIZONTAL BAR
            "\u2212", "-",// MINUS SIGN
            "\uFF0D", "-",// FULLWIDTH HYPHEN-MINUS
            "\u00AD", "",// SOFT HYPHEN
            "\u3010", "[",// LEFT BLACK LENTICULAR BRACKET
            "\u3011", "]",// RIGHT BLACK LENTICULAR BRACKET
            "\u3008", "(",// LEFT ANGLE BRACKET
            "\u3009", ")",// RIGHT ANGLE BRACKET
            "\uFF08", "(",// LEFT FULL PARENTHESIS
            "\uFF09", ")",// RIGHT FULL PARENTHESIS
            "\uFF3B", "[","\uFF3D", "]",// LEFT SQUARE BRACKET, RIGHT SQUARE BRACKET
            "\uFF5B", "{","\uFF5D", "}",// LEFT CURLY BRACKET, RIGHT CURLY BRACKET
            "\uFF0E", ".",// FULLWIDTH FULL STOP
            "\uFF0C", ",",// FULLWIDTH COMMA
            "~0~", "0","~1~", "1","~2~", "2","~3~", "3",// subscript
            "~4~", "4","~5~", "5","~6~", "6","~7~", "7", "~8~", "8","~9~", "9",
            "\u0397", "H",// GREEK CAPITAL LETTER ETA
            "\u00A0", " ",// NO-BREAK SPACE
            "\u2022TFA", ".TFA",
            "\u00BBTFA", ".TFA",
            "\u00BBHCl", ".HCl",
            "<plusmn/>", "\u00B1"
            );

    /**
     * Every key is lower case, so upper-case spellings match only if toLowerCase lowered them
     * first.
     */
    private static AutomatonRewriter fastRewriter2 = new AutomatonRewriter(
            ".alpha.", "\u03B1",
            ".beta.", "\u03B2",
            "\u00DF", "\u03B2",
            ".gamma.", "\u03B3",
            ".omega.", "\u03C9",
            "$a", "\u03B1",
            "$b", "\u03B2",
            "$g", "\u03B3",
            "[alpha]", "\u03B1",
            "[beta]", "\u03B2",
            "[gamma]", "\u03B3",
            "[omega]", "\u03C9");

    private static StringRewriter rewriter = getRewriter();

    private static StringRewriter getRewriter() {
        StringRewriter res = new StringRewriter();
        // The captured group keeps the character after the word, and [^a-z] stops the change
        // inside longer words: alpha-d becomes α-d while alphanumeric is untouched.
        res.replaceAll("alpha([^a-z]|$)", "\u03B1$1");
        res.replaceAll("beta([^a-z]|$)", "\u03B2$1");
        res.replaceAll("omega([^a-z]|$)", "\u03C9$1");
        res.replaceAll(" +", " ");
        // Drops a # and the next & while keeping the text between: #abc& becomes abc.
        res.replaceAll("#([^&]*)&", "$1");
        return res;
    }

    /**
     * Numeric references are decoded before named entities; <i>…</i> pairs are then replaced by
     * their content, but [^<]* leaves an italic span containing another tag as it is.
     */
    public static String decodeHTML(String name) {
        name = decodeHTMLNumeric(name);
        name = HTMLrewriter.rewrite(name);
        name = removeITag.matcher(name).replaceAll("$1");
        return name;
    }

    private static final Pattern removeITag = Pattern.compile("<[iI]>([^<]*)</[iI]>");

    /** decodes something like &#945;  */
    public static String decodeHTMLNumeric(String name) {
        // Decodes decimal (&#945;) and hex (&#x3B1;) references; the value is cast to char, so
        // code points above 0xFFFF are truncated.
        int entityIndex = name.indexOf("&#");
        if (entityIndex == -1)
            return name;
        StringBuilder res = new StringBuilder(name.substring(0, entityIndex));
        entityIndex += 2;
        while (true) {
            int endEntity = name.indexOf(';', entityIndex);
            // A reference with no closing semicolon stops decoding, and the input is returned
            // unchanged, dropping anything already decoded.
            if (endEntity == -1)
                break;
            String entity = name.substring(entityIndex, endEntity);
            int base = 10;
            // Only a lower-case x marks hex: &#x3B1; is read in base 16, while &#X3B1; fails to
            // parse.
            if (entity.startsWith("x")) {
                entity = entity.substring(1);
                base = 16;
            }
            try {
                int val = Integer.parseInt(entity, base);
                res.append((char)val);
            } catch (NumberFormatException ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Ignoring invalid numeric character reference in '" + name + "'");
                }
                // Decoding is all or nothing: one unparsable reference, including an empty &#;,
                // returns the whole input undecoded.
                return name;
            }
            endEntity++;// skip over ';'
            // After each reference the text up to the next &# is copied; when none is left, the
            // tail after the semicolon is appended and the result returned.
            entityIndex = name.indexOf("&#", endEntity);
            if (entityIndex == -1) {
                res.append(name.substring(endEntity));
                return res.toString();
            } else {
                res.append(name.substring(endEntity, entityIndex));
                entityIndex += 2;
            }
        }
        return name;
    }

    /**
     * Upper- and lower-case Greek entity names both map to the lower-case Greek letter.
     */
    private static final AutomatonRewriter HTMLrewriter = new AutomatonRewriter(
            "&alpha;", "\u03B1",
            "&Alpha;", "\u03B1",
            "&agr;", "\u03B1",
            "&beta;", "\u03B2",
            "&Beta;", "\u03B2",
            "&bgr;", "\u03B2",
            "&gamma;", "\u03B3",
            "&Gamma;", "\u03B3",
            "&delta;", "\u03B4",
            "&Delta;", "\u03B4",
            "&dgr;", "\u03B4",
            "&lambda;", "\u03BB",
            "&lt;", "<",
            "&gt;", ">",
            "&laquo;", "\u00ab",
            "&raquo;", "\u00bb",
            "&prime;", "'",
            "&lpar;", "(","&rpar;", ")",
            "&lcub;", "{","&rcub;", "}",
            "&lbrack;", "[","&rbrack;", "]",
            "&lsqb;", "[","&rsqb;", "]",
            "&hyphen;", "-",
            "&sol;", "/",
            "&nbsp;", " ",
            "&thinsp;", " ",
            "&minus;", "-",
            "&plus;", "+",
            "&plusmn;", "\u00b1");


    /**
     * Returns the input object itself when no letter is lowered.
     */
    private static String toLowerCase(String name) {
        int len = name.length();
        if (len <= 4) {
            // Names of up to four characters keep their case unless they are one capital followed
            // by lower-case letters or spaces and the lexer knows them as a short token; NaCl is
            // kept.
            if (!firstUpperOnly(name) || !NewStructureLexer.isShortToken(name)) {
                return name;
            }
        }

        TextState state = analyze(name);

        // Only ManyUpperAfterLower stops lowering here; AllUpper and Mixed both go on to the
        // checks below.
        if (state == TextState.ManyUpperAfterLower) {
            return name;
        }

        // Names that are at least half digits keep their case.
        if (mostlyNumeric(name)) {
            return name;
        }

        // Dashed forms such as Ala-Gly keep the capitals that PeptideConverter.convertDash checks
        // for; run-together AlaGly is already kept by analyze, one capital after a lower-case
        // letter in 6 characters giving 10 >= 6.
        if (isDashedPeptide(name)) {
            return name;
        }

        // buff is created only at the first letter to lower, with everything before it copied, so
        // kept runs before that point need no appending.
        StringBuffer buff = null;
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            // A positive count copies that many characters and skips past them; 0 only comes back
            // for an uppercase letter below 256, which is lowered.
            int keepUnchanged = keepCharsUnchanged(c, i, len, name);
            if (keepUnchanged > 0) {
                if (buff != null) {
                    buff.append(name.substring(i, i + keepUnchanged));
                }
                i += keepUnchanged - 1;
            } else {
                if (buff == null) {
                    buff = new StringBuffer(name.substring(0, i));
                }
                buff.append(Character.toLowerCase(c));
            }
        }
        if (buff == null) {
            return name;
        }
        return buff.toString();
    }

    /**
     * True for Ala or Sodium chloride; false for an empty string, ALA or Na2.
     */
    private static boolean firstUpperOnly(String name) {
        if (name.length() == 0)
            return false;
        if (!Character.isUpperCase(name.charAt(0)))
            return false;
        int i = name.length();
        while (--i >= 1) {
            char c = name.charAt(i);
            if (!Character.isLowerCase(c) && c != ' ')
                return false;
        }
        return true;
    }

    static enum TextState {AllUpper, ManyUpperAfterLower, Mixed;}

    /**
     * Counts capitals that follow a lower-case letter in the same space-separated word, except
     * after a comma, dash, opening parenthesis or digit, or inside a Roman numeral run. HgCl2 has
     * one such capital, the C, in 5 characters, and 1 * 10 >= 5 makes it ManyUpperAfterLower. The
     * first character is only used as prev1.
     */
    private static TextState analyze(String name) {
        int len = name.length();
        if (len == 0)
            return TextState.Mixed;
        boolean hasSeenLower = false;
        boolean currentWordHadLower = false;
        int numUpperAfterLower = 0;
        char prev1 = name.charAt(0);
        for (int i = 1; i < len; i++) {
            char curChar = name.charAt(i);
            // A lower-case letter with punctuation on both sides, as the l in ACETYL-l-CARNITINE,
            // is not counted, so that name stays AllUpper.
            if (Character.isLowerCase(curChar) && (!isPunctuation(prev1) || !isPunctuation(charAt(name, i + 1)))) {
                hasSeenLower = true;
                currentWordHadLower = true;
            } else if (curChar == ' ') {
                currentWordHadLower = false;
            } else if (currentWordHadLower && Character.isUpperCase(curChar)
                    && prev1 != ',' && prev1 != '-' && prev1 != '(' && !Character.isDigit(prev1)
                    && !isRomanNumeral(curChar, i, len, name)) {
                numUpperAfterLower++;
            }
            prev1 = curChar;
        }
        if (numUpperAfterLower * 10 >= len)
            // at least 1/10 of the string is upper case following lower case: original case is kept
            return TextState.ManyUpperAfterLower;
        if (!hasSeenLower)
            return TextState.AllUpper;
        return TextState.Mixed;
    }


    /**
     * Past the end it returns the zero char, which is not punctuation, so the last letter is never
     * seen as flanked.
     */
    private static char charAt(String name, int i) {
        if (i >= name.length())
            return '\0';
        return name.charAt(i);
    }

    private static boolean isPunctuation(char c) {
        return c == '-' || c == '(' || c == ')' || c == '[' || c == ']';
    }

    /**
     * An empty string counts as numeric, since 0 >= 0.
     */
    private static boolean mostlyNumeric(String name) {
        int len = name.length();
        int numeric = 0;
        for (int i = len; --i >= 0; ) {
            char c = name.charAt(i);
            if (Character.isDigit(c))
                numeric++;
        }
        return numeric * 2 >= len;
    }



    /**
     * Accepts n blocks of one capital and two lower-case ASCII letters joined by single dashes,
     * 4n-1 characters long: Ala-Gly-Pro passes, Ala-gly and Ala--Gly fail.
     */
    private static boolean isDashedPeptide(String name) {
        int len = name.length();
        if (len % 4 != 3)
            return false;
        char c;
        int i = 0;
        while (true) {
            c = name.charAt(i++);
            if (c < 'A' || c > 'Z')
                return false;
            c = name.charAt(i++);
            if (c < 'a' || c > 'z')
                return false;
            c = name.charAt(i++);
            if (c < 'a' || c > 'z')
                return false;
            if (i == len) {
                return true;
            } else {
                c = name.charAt(i++);
                if (c != '-')
                    return false;
            }
        }
    }

    /**
     * Returns how many characters from i stay as they are, or 0 to lower the letter at i. The
     * rules run in order and the first match wins, so in [B] the B is lowered by
     * isUppercaseFusionLetter even though isSingle would have kept it.
     */
    static int keepCharsUnchanged(char c, int i, int len, String name) {
        if (c >= 256)
            return 1;
        if (!Character.isUpperCase(c))
            return 1;

        if (isUppercaseFusionLocant(c, i, len, name))
            return 0;
        if (isUppercaseFusionLetter(c, i, len, name))
            return 0;
        // An uppercase letter with no letter on either side is kept, as the N in N-methyl.
        if (isSingle(c, i, len, name))
            return 1;
        // Keeps a standalone pair of capitals, as CH in CH2; YL, OL and DI- are excluded here and
        // fall through to the later rules.
        if (isDoubleUpper(c, i, len, name))
            return 2;
        // Keeps a capital after a digit or prime plus one lower-case letter, as the H in 4aH.
        if (isUpperAfterLocant(c, i, len, name))
            return 1;
        // Keeps I, V or X only when the whole run between spaces, parentheses or the string ends
        // is made of them, as in iron(III).
        if (isRomanNumeral(c, i, len, name))
            return 1;
        if (isCasNameVersion(c, i, len, name))
            return 3;
        int res;
        // A run of capitals ending in a digit keeps the capitals, ABC5 keeping ABC; the digit is
        // copied on the next pass as a non-uppercase character.
        if ((res = countUpperThenNumber(i, len, name)) != 0)
            return res;
        return 0;
    }

    /**
     * Matches A or B after a digit and before a comma or dash: 4A,5- becomes 4a,5-.
     */
    private static boolean isUppercaseFusionLocant(char c, int i, int len, String name) {
        if (c < 'A' || c > 'B')
            return false;
        if (i == 0)
            return false;
        if (!Character.isDigit(name.charAt(i - 1)))
            return false;
        if (i == len - 1)
            return false;
        char next = name.charAt(i + 1);
        if (next != ',' && next != '-')
            return false;
        return true;
    }

    // fusion letter inside brackets, such as [B] or [A,B]
    private static boolean isUppercaseFusionLetter(char c, int i, int len, String name) {
        if (c < 'A' || c > 'Z')
            return false;
        if (i == 0 || i == len - 1)
            return false;
        char prev = name.charAt(i - 1);
        // After a comma the letter counts when any [ occurs earlier in the name, so both letters
        // of [A,B] are lowered.
        if (prev != '[' && (prev != ',' || !name.substring(0, i).contains("[")))
            return false;
        char next = name.charAt(i + 1);
        if (next != ',' && next != ']')
            return false;
        return true;
    }

    /**
     * c is not read; only the neighbours decide, and the string ends count as having no letter on
     * that side.
     */
    static boolean isSingle(char c, int i, int len, String name) {
        if (i != 0 && Character.isLetter(name.charAt(i - 1)))
            return false;
        if (i + 1 != len && Character.isLetter(name.charAt(i + 1)))
            return false;
        return true;
    }

    static boolean isDoubleUpper(char c, int i, int len, String name) {
        if (i + 1 >= len)
            return false;
        if (c == 'Y' && name.charAt(i + 1) == 'L')// yl
            return false;
        if (c == 'O' && name.charAt(i + 1) == 'L')// ol
            return false;
        if (c == 'D' && i + 2 < len &&
                name.charAt(i + 1) == 'I' &&
                name.charAt(i + 2) == '-')// DI-
            return false;
        return (i == 0 || !Character.isLetter(name.charAt(i - 1))) &&
                Character.isUpperCase(name.charAt(i + 1)) &&
                (i + 2 == len || !Character.isLetter(name.charAt(i + 2)));
    }

    static boolean isUpperAfterLocant(char c, int i, int len, String name) {
        if (i < 2)
            return false;
        char c2 = name.charAt(i - 2);
        return (c2 == '\'' || Character.isDigit(c2)) &&
                Character.isLowerCase(name.charAt(i - 1));
    }

    static boolean isRomanNumeral(char c, int i, int len, String name) {
        if (!isRomanNumeral(c))
            return false;
        for (int j = i; --j >= 0; ) {
            char prev = name.charAt(j);
            if (prev == ' ' || prev == '(')
                break;
            if (!isRomanNumeral(prev))
                return false;
        }
        for (int j = i; ++j < len; ) {
            char next = name.charAt(j);
            if (next == ' ' || next == ')')
                break;
            if (!isRomanNumeral(next))
                return false;
        }
        return true;
    }

    static boolean isRomanNumeral(char c) {
        return c == 'I' || c == 'V' || c == 'X';
    }

    static boolean isCasNameVersion(char c, int i, int len, String name) {
        if (c != 'C')
            return false;
        if (i == 0 || i >= len - 2)
            return false;
        if (!Character.isDigit(name.charAt(i - 1)))
            return false;
        if (name.charAt(i + 1) != 'I')
            return false;
        if (name.charAt(i + 2) != ')' && name.charAt(i + 2) != ',')
            return false;
        return true;
    }

    /** @return the number of upper case char, or 0 if the pattern doesn't match  "[A-Z]+[0-9]" */
    static int countUpperThenNumber(int i, int len, String name) {
        // res is the distance from i; the loop gives 0 at the first character that is neither
        // uppercase nor a digit, or on reaching the end without a digit.
        for (int res = 1; i + res < len; res++) {
            char c = name.charAt(i + res);
            if (Character.isDigit(c)) {
                return res;
            } else if (!Character.isUpperCase(c)) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Checked in array order; only the first matching suffix is removed.
     */
    private static String[] qualifiers = new String[] {"(USAN)", "\u00AE", "(R)", "\u2122", "(TM)"};

    /** Removes marks indicating registered trademark eg: Aspirin (R)
     * Also removes name suffixes in brackets which indicate the source of the name:
     *      "Adriamycin (USAN)
     *      "2,4,5-T (VAN)"
     * */
    public static String removeQualifiers(String name, boolean trimQualifiers) {
        for (String qual : qualifiers) {
            if (name.endsWith(qual)) {
                // The cut leaves any space before the mark, so Aspirin (R) becomes Aspirin with a
                // trailing space that get trims later; these marks go even when trimQualifiers is
                // false, and the bracket checks are skipped.
                return name.substring(0, name.length() - qual.length());
            }
        }
        if (!trimQualifiers)
            return name;
        if (name.endsWith("]")) {
            int start = name.lastIndexOf(" [");
            // The removed tail, from the space through ], is at most 12 characters, so the bracket
            // holds at most 9: Adriamycin [INN] loses its 6-character tail.
            if (start != -1 && name.length() - start <= 12)
                return name.substring(0, start);
        }
        if (name.endsWith(")")) {
            // Only the last opening parenthesis is checked; german matches in any case, VAN only
            // exactly, and what remains is trimmed: 2,4,5-T (VAN) becomes 2,4,5-T.
            int start = name.lastIndexOf("(");
            if (start != -1) {
                String end = name.substring(start + 1, name.length() - 1);
                if (end.equalsIgnoreCase("german"))
                    return name.substring(0, start).trim();
                if (end.equals("VAN"))
                    return name.substring(0, start).trim();
            }
        }
        return name;
    }

    /** collapses runs of spaces and removes spaces inside parentheses and around dashes */
    public static String normalize(String name) {
        // Spaces are collapsed first so the single-space replacements below catch every case: a  -
        // b ends as a-b.
        name = name.replaceAll(" +", " ");
        name = name.replace("( ", "(");
        name = name.replace(" )", ")");
        name = name.replace(" -", "-");
        name = name.replace("- ", "-");
        return name;
    }

    /**
     * Used only at FINE level, and the isLoggable guard skips building the message otherwise.
     */
    private static final Logger logger = LoggingUtil.getLogger(Standardize.class);
}
