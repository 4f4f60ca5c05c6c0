package beldetia.naming.document;

import beldetia.formats.MolImporter;
import beldetia.naming.n2s.CASNumberConverter;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Finds the structures written in a text: chemical names (of one or more words, through the
 * name converters of the naming engine), SMILES strings and InChI strings, as the d2s options
 * allow. At each word the longest run of words (up to {@link #MAX_WORDS}) that converts wins.
 */
public class TextToStructure {

    /** The longest name tried, in words. */
    static final int MAX_WORDS = 6;

    /**
     * These are the only characters a SMILES candidate may hold: atoms, charges, bonds, brackets,
     * ring closures, dots and '%'.
     */
    private static final Pattern SMILES_CHARS = Pattern.compile("[A-Za-z0-9@+\\-\\[\\]()=#$/\\\\.%:*]+");
    /**
     * The string needs one sign that plain words lack: a bond, a bracket, or a letter followed by
     * a ring-closure digit (e.g. "c1").
     */
    private static final Pattern SMILES_SIGNS = Pattern.compile(".*([=#()\\[\\]]|[A-Za-z][1-9]).*");
    /**
     * Matches a lowercase run holding any letter other than b, c, n, o, p or s. So "ccc" passes,
     * but "the" marks ordinary text.
     */
    private static final Pattern WORD_RUN = Pattern.compile("[a-z]*[ad-mqrt-z][a-z]*");

    /** Words of ordinary text that join names in a sentence but are never part of one. */
    private static final Set<String> JOINERS = new HashSet<>(Arrays.asList(
            "and", "or", "with", "to", "in", "from", "the", "was", "were", "is", "are", "by", "for", "as", "at"));

    /** A structure found in a text, with the span of text it was read from. */
    static final class Hit {
        final Molecule mol;
        final int start;
        final int end;

        Hit(Molecule mol, int start, int end) {
            this.mol = mol;
            this.start = start;
            this.end = end;
        }
    }

    private TextToStructure() {
    }

    /**
     * The structures of a text.
     * @param options d2s options (as for the "d2s" input format, with or without the "d2s:"
     *        prefix), or null
     * @throws IllegalArgumentException on an unknown option
     */
    public static List<Molecule> extract(String text, String options) {
        // Both "d2s" and "d2s:..." are accepted. substring(4) drops "d2s:", and a bare "d2s" or
        // "d2s:" means no options.
        if (options != null && (options.equals("d2s") || options.startsWith("d2s:"))) {
            options = options.length() > 4 ? options.substring(4) : null;
        }
        D2S.Options opts;
        try {
            opts = D2SOptionParser.parseOptions(options);
        } catch (D2SOptionParser.UnknownOptionException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        List<Molecule> res = new ArrayList<>();
        for (Hit h : find(text, opts)) {
            res.add(h.mol);
        }
        return res;
    }

    /**
     * Finds the structures of a text with the given options; each one gets the text it was read
     * from as its name and as its "text" property.
     */
    static List<Hit> find(String text, D2S.Options options) {
        // N2S options are static. They are set for this text and restored in finally, even when a
        // conversion throws.
        Options saved = N2S.getOptions();
        N2S.setOptions(options.n2sOptions);
        try {
            List<int[]> words = words(text);
            List<Hit> res = new ArrayList<>();
            int i = 0;
            while (i < words.size()) {
                Hit hit = null;
                int max = 0;
                // The window grows to at most MAX_WORDS and never over a joiner word or past a
                // word ending in ",;:.". For example, "benzoic acid, water" gives two words from
                // "benzoic".
                while (max < Math.min(MAX_WORDS, words.size() - i)
                        && (max == 0 || !isJoiner(text, words.get(i + max)) && !endsClause(text, words.get(i + max - 1)))) {
                    max++;
                }
                // Spans are tried longest first. The first that converts wins and the scan resumes
                // after its words. When none converts, one word is skipped.
                for (int n = max; n >= 1 && hit == null; n--) {
                    int[] span = trim(text, words.get(i)[0], words.get(i + n - 1)[1]);
                    // Trimming can empty a span, e.g. a word made only of punctuation.
                    if (span[1] > span[0]) {
                        Molecule m = convert(text.substring(span[0], span[1]), options);
                        if (m != null) {
                            hit = new Hit(m, span[0], span[1]);
                            i += n;
                        }
                    }
                }
                if (hit == null) {
                    i++;
                } else {
                    // The name is the trimmed text, so quotes and commas around it are left out.
                    String t = text.substring(hit.start, hit.end);
                    hit.mol.setName(t);
                    hit.mol.setProperty("text", t);
                    res.add(hit);
                }
            }
            return res;
        } finally {
            N2S.setOptions(saved);
        }
    }

    /** Whether a word ends with punctuation that separates names (a comma, a full stop ...). */
    private static boolean endsClause(String text, int[] word) {
        return ",;:.".indexOf(text.charAt(word[1] - 1)) >= 0;
    }

    private static boolean isJoiner(String text, int[] word) {
        return JOINERS.contains(text.substring(word[0], word[1]).toLowerCase(Locale.ROOT));
    }

    /** The start and end offsets of the whitespace separated words. */
    static List<int[]> words(String text) {
        List<int[]> res = new ArrayList<>();
        int i = 0;
        int len = text.length();
        while (i < len) {
            while (i < len && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < len && !Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i > start) {
                res.add(new int[] {start, i});
            }
        }
        return res;
    }

    /**
     * Narrows a span to the candidate it holds: sentence punctuation and quotes at the ends go,
     * and so do brackets at the ends that are not matched inside the span.
     */
    static int[] trim(String text, int start, int end) {
        // The loop repeats until nothing changes. For example, "(benzene)," loses the comma, then
        // the enclosing pair, leaving "benzene".
        boolean changed = true;
        while (changed && end > start) {
            changed = false;
            char last = text.charAt(end - 1);
            char first = text.charAt(start);
            if (".,;:!?\"'\u201D\u2019".indexOf(last) >= 0) {
                end--;
                changed = true;
            } else if ("\"'\u201C\u2018".indexOf(first) >= 0) {
                start++;
                changed = true;
            } else if ((first == '(' && last == ')' || first == '[' && last == ']') && end - start > 2
                    && balance(text, start + 1, end - 1, last) == 0 && closes(text, start, end - 1)) {
                start++;
                end--;
                changed = true;
            } else if ((last == ')' || last == ']') && balance(text, start, end, last) < 0) {
                end--;
                changed = true;
            } else if ((first == '(' || first == '[') && balance(text, start, end, first == '(' ? ')' : ']') > 0) {
                start++;
                changed = true;
            }
        }
        return new int[] {start, end};
    }

    /** Whether the bracket at start is closed by the one at close (and not before). */
    private static boolean closes(String text, int start, int close) {
        return balance(text, start, close, text.charAt(close)) == 1
                && balanceNeverZero(text, start, close, text.charAt(close));
    }

    private static boolean balanceNeverZero(String text, int start, int close, char closing) {
        char open = closing == ')' ? '(' : '[';
        int b = 0;
        for (int i = start; i < close; i++) {
            char c = text.charAt(i);
            b += c == open ? 1 : c == closing ? -1 : 0;
            if (b == 0) {
                return false;
            }
        }
        return true;
    }

    /** Opening minus closing brackets of one kind in the span. */
    private static int balance(String text, int start, int end, char close) {
        char open = close == ')' ? '(' : '[';
        int b = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == open) {
                b++;
            } else if (c == close) {
                b--;
            }
        }
        return b;
    }

    /** The structure a candidate stands for, or null. */
    private static Molecule convert(String cand, D2S.Options options) {
        // Candidates under three characters, and those on the ignore list (exact match), are never
        // converted.
        if (cand.length() < 3 || options.ignoreList != null && options.ignoreList.contains(cand)) {
            return null;
        }
        try {
            // InChI is read only when enabled. Otherwise the candidate is dropped, not tried as a
            // name.
            if (cand.startsWith("InChI=")) {
                return options.enableInChI ? MolImporter.importMol(cand, "inchi") : null;
            }
            if (options.enableSmiles && looksLikeSmiles(cand)) {
                Molecule m = MolImporter.importMol(cand, "smiles");
                // A single-atom result such as "[Na+]" is not taken as SMILES and falls through to
                // name conversion.
                if (m.getAtomCount() > 1) {
                    m.setProperty("type", "SMILES");
                    return m;
                }
            }
            // With strict formats only SMILES and InChI count. Otherwise a candidate needs a
            // letter, or must be a CAS number.
            if (options.strictStructureFormats || !hasLetter(cand) && !CASNumberConverter.isCASNumber(cand)) {
                return null;
            }
            return N2S.convert(cand);
        } catch (Exception ex) {
            // not a structure
            return null;
        }
    }

    /**
     * Whether a word has the look of SMILES: SMILES characters only, bonds, branches, brackets
     * or ring closures, and no run of three lowercase letters with one that is no aromatic atom
     * (such a run is a word of ordinary text).
     */
    static boolean looksLikeSmiles(String s) {
        // Strings shorter than four characters are never SMILES.
        if (s.length() < 4 || !SMILES_CHARS.matcher(s).matches() || !SMILES_SIGNS.matcher(s).matches()) {
            return false;
        }
        // For example, "CC(=O)Oc1ccccc1" splits into the runs "", "c" and "ccccc". None has a
        // non-aromatic letter.
        for (String run : s.split("[^a-z]+")) {
            if (run.length() >= 3 && WORD_RUN.matcher(run).matches()) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasLetter(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
