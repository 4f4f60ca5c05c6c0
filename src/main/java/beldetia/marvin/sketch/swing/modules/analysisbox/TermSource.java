/*
 * Holds the fixed catalogue of analysis box terms and the subset used as defaults; each term pairs
 * a title with a Chemical Terms expression and a formatter. getAll and getDefaults hand out
 * modifiable copies, and getTermByTitle maps a title back to its shared instance. rewriteTerms
 * replaces, in place, terms with old or current titles by these shared instances.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

import beldetia.struc.graphics.analysis.DefaultFormatter;
import beldetia.struc.graphics.analysis.DoubleFormatter;
import beldetia.struc.graphics.analysis.FormulaFormatter;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class TermSource {

    private static final List<MAnalysisBoxTerm> DEFAULTS;

    private static final List<MAnalysisBoxTerm> ALL;

    private TermSource() {

    }

    /**
     * The updater recognises name terms by comparing against this constant and TRADITIONAL_NAME,
     * and renders them as ASCII names.
     */
    static final MAnalysisBoxTerm NAME = new MAnalysisBoxTerm("Name: ","molFormat(\"name:ascii\")", new DefaultFormatter(), true);

    static final MAnalysisBoxTerm TRADITIONAL_NAME = new MAnalysisBoxTerm("Traditional name: ","molFormat(\"name:t,ascii\")", new DefaultFormatter(), true);

    static final MAnalysisBoxTerm MOLECULAR_WEIGHT = new MAnalysisBoxTerm("Molecular weight: ", "mass", new TwoDigitDefaultFormatter(), true);

    static final MAnalysisBoxTerm FORMULA = new MAnalysisBoxTerm("Formula: ", "isotopeFormula", new FormulaFormatter(), true);

    static final MAnalysisBoxTerm EXACT_MASS = new MAnalysisBoxTerm("Exact mass: ", "exactMass", new DoubleFormatter(2), true);

    static final MAnalysisBoxTerm DOT_DISCONNECTED_ISOTOPE_FORMULA =
            new MAnalysisBoxTerm("Dot-disconnected formula: ", "dotDisconnectedIsotopeFormula", new FormulaFormatter(), true);

    static final MAnalysisBoxTerm ISOTOPE_COMPOSITION = new MAnalysisBoxTerm("Isotope composition: ", "isotopeComposition", new DefaultFormatter(), true);

    static final MAnalysisBoxTerm ISOTOPE_DISTRIBUTION = new MAnalysisBoxTerm("m/z distribution: ", "massSpectrum", new DefaultFormatter(), true);


    static {
        // Arrays.asList gives fixed-size lists, which is why the getters copy them before callers
        // add or remove items.
        ALL = Arrays.asList(NAME, TRADITIONAL_NAME, MOLECULAR_WEIGHT, EXACT_MASS, FORMULA, DOT_DISCONNECTED_ISOTOPE_FORMULA,
                ISOTOPE_COMPOSITION, ISOTOPE_DISTRIBUTION);
        DEFAULTS = Arrays.asList(NAME, MOLECULAR_WEIGHT, FORMULA);
    }

    public static List<MAnalysisBoxTerm> getAll() {
        return Lists.newArrayList(ALL);
    }

    public static List<MAnalysisBoxTerm> getDefaults() {
        return Lists.newArrayList(DEFAULTS);
    }

    /**
     * Compares the exact title, including the trailing space, as in "Exact mass: ".
     */
    static MAnalysisBoxTerm getTermByTitle(String title) {

        for (MAnalysisBoxTerm t: ALL) {
            if (t.getTitle().equals(title)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Not supported term: " + title);
    }

    public static String getAsString(List<MAnalysisBoxTerm> terms) {

        // Rewrites the caller's list in place before serializing it.
        rewriteTerms(terms);

        StringBuilder sb = new StringBuilder();
        for(MAnalysisBoxTerm t: terms) {
            sb.append(t.toString());
        }
        return sb.toString();

    }

    //backward compatibility: replace old names
    static void rewriteTerms(final List<MAnalysisBoxTerm> params) {
        int idx = 0;
        int casIdx = -1;

        // Matches on the trimmed title, so "Mass:" and "Molecular weight: " both become
        // MOLECULAR_WEIGHT, with its formatter and name-shown flag. set keeps the list's size, so
        // it can run inside this loop. The "CAS#:" entry is removed only after the loop, and only
        // the last one found.
        for(MAnalysisBoxTerm term: params) {
            String title = term.getTitle().trim();
            if ("Name:".equals(title)) {
                params.set(idx, NAME);
            } else if ("Traditional name:".equals(title)) {
                params.set(idx, TRADITIONAL_NAME);
            } else if ("Mass:".equals(title) || "Molecular weight:".equals(title)) {
                params.set(idx, MOLECULAR_WEIGHT);
            } else if ("Formula:".equals(title)) {
                params.set(idx, FORMULA);
            } else if ("CAS#:".equals(title)) {
                casIdx = idx;
            }
            idx++;
        }
        if (casIdx != -1) {
            params.remove(casIdx);
        }
    }

    static private class TwoDigitDefaultFormatter extends DefaultFormatter {

        public String format(String value) {
            // Formats with a new two-digit DoubleFormatter on each call.
            DoubleFormatter formatter = new DoubleFormatter(2);
            return formatter.format(value);
        }

    }

}
