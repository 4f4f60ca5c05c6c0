package beldetia.marvin.calculations;

import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Elemental analysis plugin: molecular formula (also with zero-padded counts, which sort as
 * text), average and monoisotopic mass. Parameters: "type" (comma separated result types:
 * formula, mass, exactmass) and "precision".
 */
public class ElementalAnalyserPlugin extends CalculatorPlugin {

    /**
     * An element symbol is a capital and an optional lowercase letter, followed by a count that
     * may be empty. An empty count means one atom.
     */
    private static final Pattern ELEMENT_COUNT = Pattern.compile("([A-Z][a-z]?)([0-9]*)");

    private final ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
    private Object[] types = {"formula", "mass"};
    private boolean calculated;

    @Override
    public String getProductName() {
        return "Free Plugin";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        String t = params.getProperty("type");
        if (t != null) {
            // The types are not checked or lowercased here. getResult trims and lowercases them,
            // and hands unknown ones to the superclass.
            types = t.split(",");
        }
        setDoublePrecision(params.getProperty("precision"));
    }

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        calc.setMolecule(mol);
        // A new molecule makes getFormula and getMass refuse until run is called again.
        calculated = false;
    }

    @Override
    public boolean run() throws PluginException {
        // run does no work itself. It only unlocks the getters, and calc computes each value on
        // request.
        calculated = true;
        return true;
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        switch (String.valueOf(type).trim().toLowerCase()) {
            case "formula":
                return getFormula();
            case "mass":
                return getMass();
            case "exactmass":
                return calc.exactMass();
            default:
                return super.getResult(type, index);
        }
    }

    /** The molecular formula in Hill order. */
    public String getFormula() throws PluginException {
        checkCalculated();
        return calc.formula();
    }

    /**
     * The formula with every element count written with at least {@code minDigits} digits (a
     * count of one too), e.g. C006H012O006 for glucose and 3 digits, so that formulas sort as text
     * by their counts.
     */
    public String getFormula(int minDigits) throws PluginException {
        String formula = getFormula();
        Matcher m = ELEMENT_COUNT.matcher(formula);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // Text between matches is copied as it is.
            sb.append(formula, last, m.start()).append(m.group(1));
            // Counts are padded but never cut. With 3 digits, "C2H6O" gives "C002H006O001", and
            // C12 stays C012. With minDigits 0 a lone atom still gets "1".
            String count = m.group(2).isEmpty() ? "1" : m.group(2);
            for (int i = count.length(); i < minDigits; i++) {
                sb.append('0');
            }
            sb.append(count);
            last = m.end();
        }
        // Anything after the last element symbol is appended unchanged.
        return sb.append(formula.substring(last)).toString();
    }

    /** The average molecular mass. */
    public Double getMass() throws PluginException {
        checkCalculated();
        return calc.mass();
    }

    private void checkCalculated() throws PluginException {
        if (!calculated) {
            throw new PluginException("No molecule was analysed: call setMolecule and run first.");
        }
    }
}
