package beldetia.jep;

import beldetia.marvin.util.CallbackIface;
import beldetia.nfunk.jep.JEP;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.struc.MolAtom;

import org.nfunk.jep.function.PostfixMathCommand;

import java.util.Stack;

/**
 * Base of the Chemical Terms functions. A function pops its {@code curNumberOfParameters}
 * arguments from the stack and pushes its result; what it needs from the evaluation context (the
 * molecule, the atom) it asks through {@link #callback(String, Object)}.
 */
public abstract class ChemFunction extends PostfixMathCommand implements PostfixMathCommandI {

    /** Logical results. They are compared by identity, see {@link ChemJEP#getLogicalValue(Object)}. */
    @SuppressWarnings("removal")
    public static final Double TRUE = new Double(1);
    /**
     * new Double rather than valueOf gives distinct objects, so an identity check can tell these
     * apart from any other 1.0 or 0.0. UNDECIDED and NAN are likewise distinct though both NaN.
     */
    @SuppressWarnings("removal")
    public static final Double FALSE = new Double(0);
    /** The result cannot be decided (e.g. no molecule to work on); it counts as NaN. */
    @SuppressWarnings("removal")
    public static final Double UNDECIDED = new Double(Double.NaN);
    /** The result is not a number (e.g. an argument was missing). */
    @SuppressWarnings("removal")
    public static final Double NAN = new Double(Double.NaN);

    /** Whether results are stored on the molecule (as a {@link beldetia.jep.function.MoleculeData}). */
    protected boolean cached = false;

    /**
     * @param numberOfParameters the number of arguments, -1 for any number
     */
    protected ChemFunction(int numberOfParameters) {
        this.numberOfParameters = numberOfParameters;
        // the parser sets the current count only for functions of any number of arguments
        this.curNumberOfParameters = Math.max(numberOfParameters, 0);
    }

    @Override
    public abstract void run(Stack s) throws ParseException;

    /** Whether the function keeps its results on the molecule until the molecule changes. */
    public boolean isCached() {
        return cached;
    }

    /**
     * Asks the context of the expression being evaluated on this thread, e.g. "mol" for the
     * molecule or "atom" for the atom index; null outside evaluation.
     */
    public Object callback(String name, Object arg) {
        // Only an evaluator implementing CallbackIface can answer; any other, or none, gives null.
        JEP jep = JEP.getEvaluating();
        if (jep instanceof CallbackIface) {
            return ((CallbackIface) jep).callback(name, arg);
        }
        return null;
    }

    /** An argument as an integer: a number (truncated) or an atom (its index in its molecule). */
    public int getInt(Object o) throws ParseException {
        if (o instanceof Number) {
            // Truncates toward zero: 2.9 gives 2, -0.5 gives 0.
            return ((Number) o).intValue();
        }
        // An atom without a parent has no index and falls through to the exception.
        if (o instanceof MolAtom && ((MolAtom) o).getParent() != null) {
            return ((MolAtom) o).getParent().indexOf((MolAtom) o);
        }
        // Anything else is rejected, including a text such as "2".
        throw new ParseException("Integer expected: " + o);
    }
}
