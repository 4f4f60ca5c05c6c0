package beldetia.sss.chemterm;

import beldetia.struc.Molecule;

/**
 * A Chemical Terms condition on search targets, optionally also on the query and the hit.
 */
public abstract class ChemTermExpression {

    /** Evaluates the condition on a target. */
    public abstract boolean evaluate(Molecule target) throws ChemTermEvaluationException;

    /**
     * Evaluates the condition on a query and a target.
     *
     * @throws MissingHitArgumentException if the condition needs the hit
     */
    public abstract boolean evaluate(Molecule query, Molecule target) throws ChemTermEvaluationException;

    /** Evaluates the condition on a query, a target and a hit (target atom of each query atom). */
    public abstract boolean evaluate(Molecule query, Molecule target, int[] hit) throws ChemTermEvaluationException;
}
