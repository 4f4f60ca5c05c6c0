/*
 * Sorts each line into not a name, maybe a name or surely a name, and drops the "name" format once
 * a line fails or too few sure names have built up. Only the text before the first tab is judged:
 * it must first pass a per-character filter, then succeed as a CAS number, as a lexed and parsed
 * name, as a dictionary entry or through a converter that also recognizes formats. The count of
 * sure names is shared between tryToRecognize, recognitionFailed and needsMore, so an instance
 * holds state for one input. The returned flag is always false, so this recognizer only ever
 * removes the format.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.marvin.io.formats.name.dictionaries.Blacklist;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.n2s.CASNumberConverter;
import beldetia.naming.n2s.Dictionary;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.WebserviceNameConverter;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.naming.n2s.util.FormatRecognizer;
import beldetia.util.LoggingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NameRecognizer extends Recognizer {

    private static final int NOT_NAME = 0;
    private static final int MAYBE_NAME = 1;
    static final int SURELY_NAME = 2;

    @Override
    public boolean needsMore() {
        // Keeps asking for lines until at least one line has been judged a sure name.
        return sureNames == 0;
    }

    /**
     * Count of SURELY_NAME lines so far, read by both needsMore and recognitionFailed.
     */
    private int sureNames = 0;

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(final String line, final int lineNumber) {
        final List<String> formatNamesToRemove = new ArrayList<>();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("Line %d: >>%s<<", lineNumber, line));
        }
        // An empty line counts as a sure name only when it is the last line.
        final int res = isNameLine(line, isLastLine());
        if (res == SURELY_NAME) {
            sureNames++;
        }

        // Must run after the counter update, because the thresholds below read the new sureNames
        // value.
        if (recognitionFailed(res, lineNumber)) {
            formatNamesToRemove.add("name");
        }

        return new Pair<Boolean, Collection<String>>(false, formatNamesToRemove);
    }

    private boolean recognitionFailed(final int res, final int linenum) {
        if (res == NOT_NAME) {
            return true;
        }
        if (linenum >= 5 && sureNames == 0) {
            return true;
        }
        if (linenum > 10 && sureNames <= 1) {
            return true;
        }
        if (isLastLine() && sureNames < Math.min(linenum, 2)) {
            return true;
        }
        return false;
    }

    /** Classifies a line as NOT_NAME, MAYBE_NAME or SURELY_NAME.
        An empty line is a sure name only if it is the last line;
        only the part before the first tab is evaluated. */
    static int isNameLine(String line, boolean isLastLine) {
        if (line.length() == 0) {
            if (isLastLine) {
                return SURELY_NAME;
            }
            return MAYBE_NAME;
        }
        // Text after the first tab is ignored and the prefix trimmed; a line starting with a tab
        // has an empty prefix and is NOT_NAME.
        final int tab = line.indexOf('\t');
        if (tab != -1) {
            line = line.substring(0, tab).trim();
            if (line.length() == 0) {
                return NOT_NAME;
            }
        }

        int isName = evaluateName(line);
        if (isName == NOT_NAME || isName == SURELY_NAME) {
            return isName;
        }
        return MAYBE_NAME;
    }

    public static boolean isName(final String name) {
        return evaluateName(name) == SURELY_NAME ;
    }

    /**
     * The cheap character filter runs first, so lexing, dictionaries and converters are only tried
     * on lines that pass it.
     */
    private static int evaluateName(final String name) {
        if (!canBeName(name)) {
            return NOT_NAME;
        }
        if (isSurelyName(name)) {
            return SURELY_NAME;
        }
        return MAYBE_NAME;
    }

    private static boolean canBeName(final String name) {
        if (noNeedToTry(name)) {
            return false;
        }
        // A single character outside the allowed set, such as '*', '=' or '/', rejects the whole
        // line.
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (!isNameChar(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNameChar(char c) {
        if (Character.isLetter(c)) {
            return true;
        }
        if (Character.isDigit(c)) { 
            return true;
        }
        if (" _-+()[]{},.:?$^'\u2032\"&#;\n\u200b\u2010".indexOf(c) != -1) {
            return true;
        }
        if (isUnicodeSuperscriptNumber(c)) {
            return true;
        }
        if (LanguageRewriter.isAsianNameChar(c)) {
            return true;
        }
        return false;
    }

   /**
    * Accepts the Latin-1 superscripts two, three and one plus the Unicode superscripts zero and
    * four to nine.
    */
   private static boolean isUnicodeSuperscriptNumber(char c) {
        switch (c) {

        case '\u00B2':
        case '\u00B3':
        case '\u00B9':

        case '\u2070':
        case '\u2074':
        case '\u2075':
        case '\u2076':
        case '\u2077':
        case '\u2078':
        case '\u2079':
            return true;

        default:
            return false;
        }
    }

    /**
     * Checks run in order of cost and the first success returns true: empty, CAS number, lexer and
     * parser, traditional dictionary, user dictionary, then converters.
     */
    public static boolean isSurelyName(String name0) {
        String name = name0;
        if (name.length() == 0 ) {
            // empty lines may separate names
            return true;
        }

        if (CASNumberConverter.isCASNumber(name)) {
            return true;
        }

        name = Standardize.get(name);
        name = LanguageRewriter.rewrite(name);

        try {
            ArrayList<Token> tokens = NameLexer.parse(name, false);
            // Success means neither the lexer nor the parser threw; the parse result itself is
            // discarded.
            new RevolutionParser().parse(tokens, false);
            return true;
        } catch (Exception e) {
            // not parseable, fall back to the dictionaries and converters
        }
        if (Dictionary.getTraditionalDict().containsStandardizedName(name)) {
            // A traditional dictionary hit is rejected when the blacklist gives any status other
            // than Unknown.
            if (Blacklist.isCommonLanguageWord(name, true, true, null) != Blacklist.Status.Unknown ) {
                return false;
            }
            return true;
        }
        if (Dictionary.getUserDict().containsStandardizedName(name)) {
            return true;
        }
        // Called every time a line reaches the converter step, before the converters are listed.
        WebserviceNameConverter.update();
        for (NameConverter cv : Bridge.getNameConverters()) {
            // Only converters that also implement FormatRecognizer are consulted.
            if (cv instanceof FormatRecognizer) {
                if (((FormatRecognizer)cv).recognize(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /** checks some special lines (ad hoc) if the name lexer can handle them */
    static boolean noNeedToTry(final String line) {
        // A null line is reported as not worth trying, so canBeName returns false without
        // dereferencing it.
        if (line == null) {
            return true;
        }
        if (line.startsWith("<")) { // MRV block or a molfile line
            return true;
        }
        if (line.startsWith("  Marvin") || line.startsWith("  Mrv")) {
            // if a molfile was not recognized as such because of wrong counts line (0999V2000)
            return true;
        }
        return false;
    }

    @Override
    String guessFormat(final String line) {
        // Judges the single line alone, without the sure-name counters.
        if (isName(line)) {
            return "name";
        }
        return null;
    }

    /**
     * Used for FINEST tracing; the level is checked first so the message is not formatted when
     * disabled.
     */
    private static final Logger logger = LoggingUtil.getLogger(NameRecognizer.class);

}
