package beldetia.sss.chemterm;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.io.File;

/**
 * A Chemical Terms expression compiled with the Chemical Terms evaluator (with the user
 * definitions of the configuration file, if any) and evaluated on the target molecule in a
 * search context. The expression is compiled at the first evaluation.
 */
public class DefaultChemTermExpression extends ChemTermExpression {

    private final String expression;
    private final File config;
    /**
     * Null until the first evaluation compiles the expression. A failed compilation leaves it
     * null, so every later evaluation compiles again and throws again.
     */
    private ChemJEP jep;

    public DefaultChemTermExpression(String expression, File config) {
        this.expression = expression;
        this.config = config;
    }

    private ChemJEP jep() throws EvaluationErrorException {
        if (jep == null) {
            try {
                jep = new Evaluator(config).compile(expression, SearchContext.class);
            } catch (ParseException e) {
                throw new EvaluationErrorException("Invalid Chemical Terms expression: " + expression, e);
            }
        }
        return jep;
    }

    @Override
    public boolean evaluate(Molecule target) throws ChemTermEvaluationException {
        // A new context for each call, so no molecule from an earlier evaluation is seen.
        SearchContext context = new SearchContext();
        context.setMolecule(target);
        try {
            return jep().evaluate_boolean(context);
        } catch (ParseException e) {
            throw new EvaluationErrorException("Evaluation of " + expression + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean evaluate(Molecule query, Molecule target) throws ChemTermEvaluationException {
        // The expression is evaluated on the target only, so the query is ignored and
        // MissingHitArgumentException is never thrown here.
        return evaluate(target);
    }

    @Override
    public boolean evaluate(Molecule query, Molecule target, int[] hit) throws ChemTermEvaluationException {
        // The hit is ignored as well, so every hit of the same target gives the same result.
        return evaluate(target);
    }
}
