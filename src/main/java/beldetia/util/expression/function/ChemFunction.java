package beldetia.util.expression.function;

import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Base of the expression functions of this package (plugin calls, major microspecies, atom
 * properties): a Chemical Terms function that works on the input molecule of the evaluation.
 * <p>
 * Functions that have no evaluation of their own are molecule functions: {@link #run(Stack)} pops
 * the arguments (a molecule; a pH as a number or numeric text) and pushes the molecule they give,
 * for {@link MajorMsFunction} its major microspecies at the pH (at the function's own pH if none
 * is given).
 */
public class ChemFunction extends beldetia.jep.ChemFunction {

    /** System property that switches on the calculation warnings of the functions. */
    public static final String VERBOSE_PROPERTY = "chemterms.verbose";

    /**
     * @param numberOfParameters the number of arguments, -1 for any number
     */
    protected ChemFunction(int numberOfParameters) {
        super(numberOfParameters);
    }

    @Override
    public void run(Stack s) throws ParseException {
        Molecule mol = getInputMolecule();
        double pH = Double.NaN;
        // Arguments pop in reverse order, so when several molecules or numbers are given, the
        // first argument wins.
        for (int i = 0; i < curNumberOfParameters; i++) {
            Object param = s.pop();
            if (param instanceof Molecule) {
                mol = (Molecule) param;
            } else if (param instanceof Number) {
                pH = ((Number) param).doubleValue();
            } else if (param instanceof String) {
                // Numeric text such as "7.4" is taken as a pH; other text fails.
                try {
                    pH = Double.parseDouble((String) param);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid argument: " + param);
                }
            } else {
                throw new ParseException("Invalid argument: " + param);
            }
        }
        // With no molecule given and none under evaluation, the result is UNDECIDED rather than an
        // error.
        if (mol == null) {
            s.push(UNDECIDED);
            return;
        }
        if (!(this instanceof MajorMsFunction)) {
            s.push(mol);
            return;
        }
        MajorMsFunction ms = (MajorMsFunction) this;
        // The function's own pH is saved and restored in finally, so a pH argument lasts only for
        // this call, even when the calculation fails.
        double own = ms.getOriginalpH();
        try {
            if (!Double.isNaN(pH)) {
                ms.setpH(pH);
            }
            s.push(ms.calcMajorMs(mol));
        } catch (PluginException e) {
            throw new ParseException(e);
        } finally {
            if (!Double.isNaN(pH)) {
                ms.setpH(own);
            }
        }
    }

    /** The molecule the expression is being evaluated on; null outside evaluation. */
    public Molecule getInputMolecule() {
        Object mol = callback("mol", null);
        return mol instanceof Molecule ? (Molecule) mol : null;
    }

    /**
     * Whether the molecule stays the same from evaluation to evaluation: any molecule given to the
     * function other than the input molecule of the current evaluation (the molecule constants of
     * the configuration), so results on it may be reused while the input changes.
     */
    public boolean isConstant(Molecule mol) {
        // Compares by identity with the input molecule; null is never constant.
        return mol != null && mol != getInputMolecule();
    }

    /** Whether calculation warnings are printed (system property {@value #VERBOSE_PROPERTY}). */
    public boolean isVerbose() {
        // Read on each call, so the property can be changed while running.
        return Boolean.getBoolean(VERBOSE_PROPERTY);
    }
}
