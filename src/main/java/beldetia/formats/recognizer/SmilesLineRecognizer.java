/*
 * Runs heuristic syntax tests on one text line to decide whether it could be SMILES or SMARTS,
 * with or without a CX extension. Each verdict is cached in a nullable Boolean, so repeated
 * queries reuse the first result. The SMILES test depends on the SMARTS test: the line must pass
 * as SMARTS and must then show none of the SMARTS-only elements. The SMARTS test keeps only the
 * first token, cuts out bracketed atoms and flattens reaction arrows. It then checks every
 * remaining character against an allowed table and checks that ring-closure labels pair up. Lines
 * starting with '#' count as comments and pass both tests.
 */
package beldetia.formats.recognizer;

import java.util.regex.Pattern;

/**
 * Class tests(and stores test result for future use) properties of SMILES and SMARTS lines.
 */
class SmilesLineRecognizer {

    private final String line;
    /**
     * Cached verdicts; null means the matching test has not run yet for this line.
     */
    private Boolean isComment;
    private Boolean canBeSmiles;
    private Boolean canBeSmarts;
    private Boolean isCxSmilesLine;


    /**
     * Lookup indexed by character code: true for characters allowed in SMARTS text outside square
     * brackets, plus line feed and carriage return.
     */
    private static final boolean[] CAN_BE_IN_BRACKETLESS_SMARTS;

    static {
        boolean[] inBlSMARTS = new boolean[256];
        for(int i = 0; i < 256; i++) {
            //CAN_BE_IN_BRACKETLESS_SMARTS
            if ("aAbBrcClnNoOpPsSIF0123456789.%\\/-=#|:~!@?;()*,&".indexOf(i) >= 0) {
                inBlSMARTS[i] = true;
            }
            if (i == 10 || i == 13) { // lf + cr
                inBlSMARTS[i] = true;
            }
        }
        CAN_BE_IN_BRACKETLESS_SMARTS = inBlSMARTS;
    }

    public SmilesLineRecognizer(String line) {
        this.line = line;
    }

    public boolean isComment() {
        if (isComment == null) {
            isComment = testIsComment();
        }
        return isComment;
    }

    public boolean canBeSmiles() {
        if (canBeSmiles == null) {
            canBeSmiles = testCanBeSMILES();
        }
        return canBeSmiles;
    }

    public boolean canBeSmarts() {
        if (canBeSmarts == null) {
            canBeSmarts = testCanBeSMARTS();
        }
        return canBeSmarts;
    }

    private boolean isCxSmilesLine() {
        if (isCxSmilesLine == null) {
            isCxSmilesLine = testCxSMILESLine();
        }
        return isCxSmilesLine;
    }

    /**
     * The pipe-pattern match alone is not enough; the part before it must also pass the SMILES
     * test and the line must not be a comment.
     */
    public boolean isCxSmiles() {
        return !isComment() && canBeSmiles() && isCxSmilesLine();
    }

    public boolean isCxSmarts() {
        return !isComment() && canBeSmarts() && isCxSmilesLine();
    }

    private boolean testIsComment() {
        return line.startsWith("#");
    }

    /**
     * Comments pass trivially. Otherwise the line must pass the SMARTS test, and its first token
     * must then lack every SMARTS-only feature: an atomic-number query '[#', an 'X' not followed
     * by 'e', or any of ~ , $ & ! ;.
     */
    private boolean testCanBeSMILES() {
        if (isComment()) {
            return true;
        }
        // charAt(0) means this test must never run on an empty line.
        if (invalidSmilesStart(line.charAt(0))) {
            return false;
        }
        if (hasInvalidSmilesValencePattern()) {
            return false;
        }
        if (canBeSmarts()) {
            // If we can not be able to distinguish SMARTs and SMILES by SMARTs
            // specific syntax elements, then try to interpret the line as SMILES
            String smilesPart = line.split("[ \t]")[0];
            if(smilesPart.contains("[#")) {
                return false; // atomic number query
            }
            if(checkXQueryProperty(smilesPart)) {
                return false; // X connectivity query
            }
            for(int i = 0; i < smilesPart.length(); i++) {
                char c = line.charAt(i);
                if("~,$&!;".indexOf(c) >= 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only '(' counts as an invalid first character for SMILES.
     */
    private static boolean invalidSmilesStart(char startChar) {
        if("(".indexOf(startChar) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Accepts one optional sign followed by at least one digit, after trimming. Example: ' +12 '
     * becomes '12' and returns true, while a lone '-' returns false.
     */
    private static boolean isInteger(String line) {
        String s = line.trim();
        if (s.startsWith("-") || s.startsWith("+")) {
            s = s.substring(1);
        }
        if (s.length() != 0) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9') {
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }


    private boolean testCanBeSMARTS() {
        if (isComment()) {
            return true;
        }
        // Rejects a first character outside invalidStartChars' complement, e.g. a digit or 'H'.
        if (hasInvalidStartChars()) {
            return false;
        }
        // A parenthesised lone sign such as 'C(+)C' anywhere in the line rejects it.
        if (hasExcludePattern()) {
            return false;
        }

        String s = line;

        // trim unnecessary extra parts
        for (int i = 1; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') {
                s = line.substring(0, i);
                break;
            }
        }

        // pattern check
        if (smartsExcludePattern1.matcher(String.valueOf(s.charAt(0))).matches() ||
                smartsExcludePattern2.matcher(String.valueOf(s.charAt(s.length() - 1)))
                        .matches()) {
            // Reached when the token starts with a bond symbol, digit or closing bracket, or ends
            // with a bond symbol or opening bracket, e.g. 'CC=' ending in '='.
            return false;
        }

        // A '$' ends the test immediately: only the recursive form '$(' is accepted, and all later
        // checks are skipped.
        int dollar = s.indexOf('$');
        if (dollar >= 0) {
            return dollar < s.length() - 1 && s.charAt(dollar + 1) == '(';
        }
        // A bare number such as '42' would pass the character table, so it is rejected here.
        if (isInteger(s)) {
            return false;
        }

        int b2, b3;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '[':
                    // reject unclosed brackets and a new bracket opened before the closing one,
                    // otherwise remove the bracketed part
                    b2 = s.indexOf(']', i + 1);
                    b3 = s.indexOf('[', i + 1);
                    if ((b2 < 0) || ((b3 >= 0) && (b3 < b2))) {
                        return false;
                    }
                    // Bracket contents may hold any characters, so the whole '[...]' span is cut
                    // out. i is stepped back to recheck the character that moved into position i.
                    // Example: 'C[NH3+]C' becomes 'CC'.
                    s = s.substring(0, i).concat(s.substring(b2 + 1));
                    i--;
                    break;

                // Any ']' still present has no matching '[' before it.
                case ']':
                    return false;
            }
        }

        // Exactly two '>' characters mark a reaction such as 'CC>>CO'. With fewer or more, s is
        // unchanged, and any '>' then fails the character table.
        int irxn1 = s.indexOf('>');
        int irxn2 = s.indexOf('>', irxn1 + 1);
        int irxn3 = s.indexOf('>', irxn2 + 1);

        if ((irxn1 >= 0) && (irxn2 >= 0) && (irxn3 < 0)) {
            // reaction: drop the arrows and treat '+' as a component separator
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '>') {
                    continue;
                }
                // '+' separates reaction components but is not in the table, so it is rewritten as
                // the '.' separator; 'CC>>CO' becomes 'CCCO'.
                if (c == '+') {
                    c = '.';
                }
                sb.append(c);
            }
            s = sb.toString();
        }

        // Every remaining character must be in the table, or be an 'H' accepted by
        // canBeSMILESWithBadHydrogenAt. Codes above 255 fail the length check.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < CAN_BE_IN_BRACKETLESS_SMARTS.length && CAN_BE_IN_BRACKETLESS_SMARTS[c]) {
                //OK
            } else if (c == 'H' && canBeSMILESWithBadHydrogenAt(s, i)) {
                //OK
            } else {
                return false;
            }

            // 'r' and 'l' pass the table, but they are accepted only directly after 'B' and 'C'
            // respectively, as in Br and Cl.
            if ("rl".indexOf(c) >= 0) {
                // only valid as part of Br or Cl
                if (i == 0) {
                    return false;
                }
                char cc = s.charAt(i - 1);
                if ((cc != 'B') && (c == 'r')) {
                    return false;
                }
                if ((cc != 'C') && (c == 'l')) {
                    return false;
                }
            }
        }

        if (!checkNumbers(s)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if any 'X' is not immediately followed by 'e'. 'Xe' is read as xenon, while
     * 'X2' or a trailing 'X' counts as a SMARTS connectivity query.
     */
    private static boolean checkXQueryProperty(String s) {
        // Assumption: `rX` and `xN` are possible as part of atom label in SMARTS
        //             instead of `Xe`(Xenon) in SMILES
        //             Smarts and Smiles parsers should detect bonds before.
        char XChar = 'X';
        for (int xPos = s.indexOf(XChar); xPos != -1; xPos = s.indexOf(XChar, xPos + 1)) {
            if (s.length() == xPos + 1 || s.charAt(xPos + 1) != 'e') {
                return true; // SMARTS detected
            }
        }
        return false; // SMILES or CXSMILES
    }

    /**
     * Accepts a bare H only as '(H)', as ')H.', or as ')H' at the very end; an H at index 0 is
     * never accepted.
     */
    private static boolean canBeSMILESWithBadHydrogenAt(String s, int i) {
        if (s.charAt(i) == 'H' && i != 0) {
            if (i < s.length() - 1) {
                if (s.charAt(i - 1) == '(' && s.charAt(i + 1) == ')') {
                    //OK -> (H)
                    return true;
                }
                if (s.charAt(i - 1) == ')' && s.charAt(i + 1) == '.') {
                    //OK -> )H.
                    return true;
                }
            }
            if (i == s.length() - 1 && s.charAt(i - 1) == ')') {
                //OK -> )H at the end
                return true;
            }
        }
        return false;
    }

    /**
     * Counts each ring-closure label: a single digit, or two digits after '%' giving 0 to 99.
     * Every label must occur an even number of times. Example: 'C1CC1' and 'C%12CC%12' pass, while
     * '%1' followed by a non-digit fails.
     */
    private static boolean checkNumbers(String s) {
        int[] count = new int[100];

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                char prevChar = (i == 0) ? ' ' : s.charAt(i - 1);
                int n = c - '0';
                if (prevChar == '%') {
                    n *= 10;
                    i++;
                    char nextChar = i < s.length() ? s.charAt(i) : ' ';
                    if (!Character.isDigit(nextChar)) {
                        return false;
                    }
                    n += nextChar - '0';
                }

                count[n]++;
            }
        }
        for (int c : count) {
            if (c % 2 != 0) {
                return false;
            }
        }
        return true;
    }


    /**
     * The pattern is compiled on first use and kept in a static field. It needs a first character
     * other than '<', then text up to some whitespace, then a '|'...'|' block. After the block
     * comes either the end of the line or whitespace and pipe-free text, e.g. 'CCO |$a;b;c$|'.
     */
    private boolean testCxSMILESLine() {
        if(pipePattern == null) {
            pipePattern = Pattern.compile("[^<][^\\|]*\\s\\|.*\\|(\\s[^\\|]*|$)");
        }
        return pipePattern.matcher(line).matches();
    }

    /**
     * Characters that may not begin (first set) or end (second set) the first token; digits and
     * closing brackets are barred only at the start, and opening brackets only at the end.
     */
    private static Pattern smartsExcludePattern1 =
            Pattern.compile("['\\-=/?:~+!,;&0123456789\\)\\]]");
    private static Pattern smartsExcludePattern2 =
            Pattern.compile("['\\-=/?:~+!,;&\\(\\[]");

    private static Pattern pipePattern = null;

    private static Pattern invalidStartChars = Pattern.compile("[^AaBbCcNnOoPpSsFfIi\\*\\[#\\(>]"); // HighChem SMILES != SMILES
    private boolean hasInvalidStartChars() {
        return invalidStartChars.matcher(String.valueOf(line.charAt(0))).matches();
    }

    /**
     * Matches 'v' plus a digit with at least one character on each side, e.g. 'Cv4C'; a match
     * fails only the SMILES test.
     */
    private static Pattern valencePattern = Pattern.compile(".+v\\d.+"); // HighChem SMILES != SMILES
    private boolean hasInvalidSmilesValencePattern() {
        return valencePattern.matcher(line).matches();
    }

    /**
     * Matches a parenthesised lone sign such as '(+)' or '(-)' anywhere in the line.
     */
    private static Pattern excludePattern = Pattern.compile(".*\\([+-]\\).*"); // HighChem SMILES != SMILES
    private boolean hasExcludePattern() {
        return excludePattern.matcher(line).matches();
    }
}
