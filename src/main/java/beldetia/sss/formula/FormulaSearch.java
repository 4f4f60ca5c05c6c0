package beldetia.sss.formula;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search by molecular formula. Formulas are element symbols with optional counts ("C6H12O6");
 * dot-separated parts ("C2H6O.H2O") and parenthesized groups with counts ("(CH3)2CO") are
 * summed. Search types: 1 exact (the same counts of the same elements), 2 exact subformula (every
 * element of the query occurs in the target with the same count, the target may have other
 * elements), 3 subformula (every element of the query occurs in the target at least as many
 * times).
 */
public class FormulaSearch {

    public static final int EXACT = 1;
    public static final int EXACT_SUBFORMULA = 2;
    public static final int SUBFORMULA = 3;

    /**
     * Groups: 1 and 2 are an element and its count, 3 is "(", 4 and 5 are ")" and its count, 6 is
     * a bare number. A bare number is matched only so that it can be rejected.
     */
    private static final Pattern TOKEN = Pattern.compile("([A-Z][a-z]?)(\\d*)|(\\()|(\\))(\\d*)|(\\d+)");

    private Map<String, Integer> query;
    private Map<String, Integer> target;
    /**
     * Without setSearchType, the "at least as many" subformula test is used.
     */
    private int searchType = SUBFORMULA;

    /** @throws IllegalArgumentException for text that is not a formula */
    public void setQuery(String formula) {
        query = parse(formula);
    }

    /** @throws IllegalArgumentException for text that is not a formula */
    public void setTarget(String formula) {
        target = parse(formula);
    }

    public void setSearchType(int searchType) {
        if (searchType < EXACT || searchType > SUBFORMULA) {
            throw new IllegalArgumentException("Unknown formula search type: " + searchType);
        }
        this.searchType = searchType;
    }

    /** Returns true if the target formula matches the query formula. */
    public boolean isMatching() {
        if (query == null || target == null) {
            throw new IllegalStateException("Query and target formulas must be set");
        }
        switch (searchType) {
            case EXACT:
                // TreeMap equality requires the same elements with the same counts. An explicit
                // zero count such as "C0" keeps C as a key, so it differs from a formula without
                // C.
                return query.equals(target);
            case EXACT_SUBFORMULA:
                for (Map.Entry<String, Integer> e : query.entrySet()) {
                    // A query element missing from the target gives null, which never equals its
                    // count, so the match fails.
                    if (!e.getValue().equals(target.get(e.getKey()))) {
                        return false;
                    }
                }
                return true;
            default:
                for (Map.Entry<String, Integer> e : query.entrySet()) {
                    // Missing elements count as 0. Query C6H6 matches target C6H12O6 but not
                    // C5H10.
                    if (target.getOrDefault(e.getKey(), 0) < e.getValue()) {
                        return false;
                    }
                }
                return true;
        }
    }

    /** Element counts of a formula. */
    static Map<String, Integer> parse(String formula) {
        // Empty or blank text is rejected. Empty dot parts such as "H2O..NaCl" add nothing.
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty formula");
        }
        Map<String, Integer> total = new TreeMap<>();
        // Only spaces are removed, so "C2H6O . H2O" parses, but a tab is rejected by the
        // tokenizer.
        for (String part : formula.replace(" ", "").split("\\.")) {
            Map<String, Integer> counts = parsePart(part);
            // Parts are summed: "C2H6O.H2O" gives C2 H8 O2.
            counts.forEach((k, v) -> total.merge(k, v, Integer::sum));
        }
        return total;
    }

    private static Map<String, Integer> parsePart(String part) {
        // a leading number multiplies the whole part ("2H2O")
        int mult = 1;
        Matcher lead = Pattern.compile("^(\\d+)").matcher(part);
        if (lead.find()) {
            mult = Integer.parseInt(lead.group(1));
            // "2H2O" gives multiplier 2 and part "H2O", so the part counts H4 O2.
            part = part.substring(lead.end());
        }
        java.util.Deque<Map<String, Integer>> stack = new java.util.ArrayDeque<>();
        // The bottom map holds the part's counts. Each "(" pushes a map, and the matching ")"
        // folds that map into the one below it.
        stack.push(new TreeMap<>());
        Matcher m = TOKEN.matcher(part);
        int pos = 0;
        while (pos < part.length()) {
            // Tokens must follow each other with no gap. Without the start check, find would skip
            // characters it cannot match, such as "+" or a lowercase letter at the start.
            if (!m.find(pos) || m.start() != pos) {
                throw new IllegalArgumentException("Invalid formula at '" + part.substring(pos) + "'");
            }
            if (m.group(1) != null) {
                int n = m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2));
                stack.peek().merge(m.group(1), n, Integer::sum);
            } else if (m.group(3) != null) {
                stack.push(new TreeMap<>());
            } else if (m.group(4) != null) {
                if (stack.size() < 2) {
                    throw new IllegalArgumentException("Unbalanced parentheses");
                }
                int n = m.group(5).isEmpty() ? 1 : Integer.parseInt(m.group(5));
                Map<String, Integer> inner = stack.pop();
                // "(CH3)2CO" adds CH3 twice, then C and O, giving C3 H6 O1.
                inner.forEach((k, v) -> stack.peek().merge(k, v * n, Integer::sum));
            } else {
                // A number not directly after an element or ")", as in "C(2H)". Counts too large
                // for an int also fail, since NumberFormatException is an
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid formula at '" + part.substring(pos) + "'");
            }
            pos = m.end();
        }
        // An unclosed "(" leaves more than the bottom map on the stack.
        if (stack.size() != 1) {
            throw new IllegalArgumentException("Unbalanced parentheses");
        }
        Map<String, Integer> r = stack.pop();
        if (mult != 1) {
            final int f = mult;
            r.replaceAll((k, v) -> v * f);
        }
        return r;
    }
}
