package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

/**
 * Creates the Chemical Terms objects: evaluators, compiled expressions and contexts.
 */
public class CTFactory {

    private CTFactory() {
    }

    /** An evaluator with the built-in functions. */
    public static Evaluator createEvaluator() throws ParseException {
        // No configuration file and no services, so only built-in functions and pi and e are
        // known.
        return new Evaluator();
    }

    /** Compiles the expression with the evaluator for contexts of the given class. */
    public static ChemJEP createChemJEP(Evaluator evaluator, String expression,
            Class<? extends ChemContext> contextClass) throws ParseException {
        // The evaluator's user identifiers and services apply to the compiled expression.
        return evaluator.compile(expression, contextClass);
    }

    /** An empty molecule context. */
    public static MolContext createMolContext() {
        return new MolContext();
    }
}
