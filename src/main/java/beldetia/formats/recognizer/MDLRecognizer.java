package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MDLRecognizer extends Recognizer {

    private boolean rxnfile = false;
    private boolean rgfile = false;
    private boolean line4IsMDLCounts = false;

    /**
     * Evaluates the first line and chooses the correct MDL molfile format '' or ':V3'.
     * Sets the correct <code>needsMore</code> state.
     *
     * @param line Input line.
     */
    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        final List<String> formatNamesToRemove = new ArrayList<>();
        if (lineNumber == 1) {
            // Reset on line 1 so the flags do not leak from earlier input.
            line4IsMDLCounts = false;
            rxnfile = false;
            rgfile = false;
        }
        if (lineNumber == 4) {
            // The regex takes a line made only of digits, each with optional whitespace before it,
            // so "  3  2  0" counts while any letter or sign fails; this runs before the last-line
            // block, so a four-line input is judged with it.
            if (line.contains("V2000") || line.contains("V3000") || line.matches("(\\s*\\d)+")) {
                line4IsMDLCounts = true;
            }
        }
        if (isLastLine()) {
            if (lineNumber < 5 || !line4IsMDLCounts) {
                formatNamesToRemove.add("mol");
                formatNamesToRemove.add("csmol");
                formatNamesToRemove.add("csmdl");
            }
            if (lineNumber < 10 || !line4IsMDLCounts) {
                formatNamesToRemove.add("mol:V3");
            }
            if (lineNumber < 6 || !line4IsMDLCounts) {
                formatNamesToRemove.add("sdf");
                formatNamesToRemove.add("cssdf");
            }
            if (lineNumber < 11 || !line4IsMDLCounts) {
                formatNamesToRemove.add("sdf:V3");
                formatNamesToRemove.add("cssdf");
            }
            if (lineNumber < 11) {
                formatNamesToRemove.add("rgf");
                formatNamesToRemove.add("csrgf");
            }
            if (lineNumber < 17) {
                formatNamesToRemove.add("rxn");
                formatNamesToRemove.add("csrxn");
            }
            if (lineNumber < 20) {
                formatNamesToRemove.add("rxn:V3");
            }
            return new Pair(Boolean.FALSE, formatNamesToRemove);
        }

        if (lineNumber == 1) {
            int l = line.length();
            // The "$RXN V3000" test must come before the plain "$RXN" prefix, which also matches
            // it.
            if (line.startsWith("$RXN V3000")) { // v3000 rxn:V3
                rxnfile = true; // check the end 
                noMoreNeeded();
                return new Pair(Boolean.TRUE, Arrays.asList("rxn:V3"));
            } else if (line.startsWith("$RXN")) { // v2000 rxn phase -- All version
                // can be or RXN V2000, RXN V2036 or RXN MDL-Chime 2.0 rxnfile, -- but these are only in use
                rxnfile = true; // check the end 
                noMoreNeeded();

                return new Pair(Boolean.TRUE, Arrays.asList("rxn"));
            } else {
                formatNamesToRemove.add("rxn");
                formatNamesToRemove.add("rxn:V3");
                formatNamesToRemove.add("csrxn");
            }
            if ((l >= 8 && line.substring(0, 8).equals("$MDL REV")) || // MDL REV
                    (l >= 9 && line.substring(0, 9).equals("$MDL  REV"))) { // MDL  REV
                // can be "$MDL REV" or "$MDL  REV" rgfile rxn rgf
                rgfile = true; // check the end                  
                noMoreNeeded();
                return new Pair(Boolean.TRUE, Arrays.asList("rgf", "csrgf"));
            }
            formatNamesToRemove.add("rgf");
            formatNamesToRemove.add("csrgf");

            if (canBeSDFLine(line)) {
                noMoreNeeded();
                return new Pair(Boolean.TRUE, Arrays.asList("sdf", "cssdf"));
            }
        } else if (lineNumber == 4) {
            if (rxnfile || rgfile) {
            } else {
                if (line4IsMDLCounts == true) {
                    // V3000 in columns 35 to 39 keeps only the V3 molfile and SDfile forms; any
                    // other counts line keeps only the V2000 ones.
                    if (isMDLV3CountsLine(line)) {
                        formatNamesToRemove.add("mol");
                        formatNamesToRemove.add("sdf");
                        formatNamesToRemove.add("csmol");
                        formatNamesToRemove.add("csmdl");
                        formatNamesToRemove.add("cssdf");
                    } else {
                        formatNamesToRemove.add("mol:V3");
                        formatNamesToRemove.add("sdf:V3");
                    }
                } else {
                    formatNamesToRemove.add("mol");
                    formatNamesToRemove.add("mol:V3");
                    formatNamesToRemove.add("csmol");
                    formatNamesToRemove.add("csmdl");
                    formatNamesToRemove.add("sdf");
                    formatNamesToRemove.add("sdf:V3");
                    formatNamesToRemove.add("cssdf");
                    noMoreNeeded();
                }
            }

        } else {
            if (!rxnfile && !rgfile && lineNumber == 5 && (line.length() == 10 || line.length() == 14)) {
                noMoreNeeded();
                return new Pair(Boolean.TRUE, Arrays.asList("csmol", "cssdf"));
            }
        }
        if (line.equals("$$$$")) {
            noMoreNeeded();
            return new Pair(Boolean.TRUE, Arrays.asList("sdf", "sdf:V3", "cssdf"));
        }
        // Past line 12 without a verdict, all MDL formats are reported as candidates, and reading
        // goes on: the "$$$$" of an SDfile names it, the end of the input leaves a molfile.
        if (lineNumber > 12) {
            return new Pair(Boolean.TRUE, Arrays.asList("mol", "mol:V3",
                    "csmol", "csmdl",
                    "sdf", "sdf:V3", "cssdf",
                    "rxn", "rxn:V3", "csrxn",
                    " rgf", "csrgf", "csmdl"));
        }
        return new Pair(Boolean.FALSE, formatNamesToRemove);
    }

    private void noMoreNeeded() {
        needsMore = false;
    }

    private static boolean isMDLV3CountsLine(String s) {
        // Reads the version tag at indexes 34 to 38, the end of a 39-character counts line.
        return (s.length() >= 39 && s.substring(34, 39).equals("V3000"));
    }

    private static boolean canBeSDFLine(String s) {
        // Line format: >  <LABEL>
        if (s.startsWith(">  <") && s.length() > 4) {
            char c0 = s.charAt(4);
            if (Character.isLetter(c0)) {
                int i = 5;
                while (i < s.length()) {
                    char c = s.charAt(i);
                    boolean valid = Character.isLetterOrDigit(c);
                    valid = valid || c == '_';
                    valid = valid || c == '.';
                    valid = valid || c == '-';
                    if (valid) {
                        ++i;
                        continue;
                    }
                    if (c == '>') {
                        break;
                    }
                    return false;
                }
                // Text after the closing '>' must start with a space: ">  <MOL_ID> (1)" passes and
                // ">  <MOL_ID>x" fails, while a label with no '>' at all passes too.
                if (i < s.length() - 1) {
                    if (s.charAt(i + 1) != ' ') {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
