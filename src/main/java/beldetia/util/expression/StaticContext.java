package beldetia.util.expression;

import beldetia.jep.Evaluator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The part of an expression's context that is fixed at configuration time: the Chemical Terms
 * evaluator that compiles the expressions, the named constants of the configuration (molecules,
 * strings, numbers) and whether compilation warnings are printed.
 */
public class StaticContext {

    private final Evaluator evaluator;
    /**
     * Insertion-ordered; a replaced name keeps its first position.
     */
    private final Map<String, Object> variables = new LinkedHashMap<>();
    /**
     * Off by default, so the duplicate-ID and undecided-atom warnings are printed only after
     * setVerbose(true).
     */
    private boolean verbose = false;

    public StaticContext(Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    /** The evaluator that compiles the expressions. */
    public Evaluator getEvaluator() {
        return evaluator;
    }

    /** Defines or replaces a named constant. */
    public void setVariable(String name, Object value) {
        // getVariable cannot tell a null value from a missing name.
        variables.put(name, value);
    }

    /** The constant of the given name, null if there is none. */
    public Object getVariable(String name) {
        return variables.get(name);
    }

    /** Sets whether warnings are printed to the console. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVerbose() {
        return verbose;
    }
}
