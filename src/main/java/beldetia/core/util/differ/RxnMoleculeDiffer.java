package beldetia.core.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Compares reactions: reactants, products and agents one by one as {@link MoleculeDiffer}
 * does, the reaction's own name, comment and properties, and, unless switched off, the arrow
 * type and the number of reaction steps.
 */
public class RxnMoleculeDiffer extends MoleculeDiffer {

    /**
     * True skips both the single-step flag and the step count.
     */
    private boolean multiStepReaction;
    /**
     * True skips the arrow type check.
     */
    private boolean reactionArrow;

    /** Switches off the comparison of the division into reaction steps. */
    public void ignoreMultiStepReaction(boolean b) {
        multiStepReaction = b;
    }

    public void ignoreReactionArrow(boolean b) {
        reactionArrow = b;
    }

    /** @return true if the reactions are equal in the compared aspects */
    public boolean isEqual(RxnMolecule r1, RxnMolecule r2, StructureDiffer context) {
        // Reactants, products and agents are checked only after the reaction's own data matches.
        // The first unequal part ends the comparison.
        if (!isMoleculeDataEqual(r1, r2, context)
                || !components(r1.getReactants(), r2.getReactants(), context)
                || !components(r1.getProducts(), r2.getProducts(), context)
                || !components(r1.getAgents(), r2.getAgents(), context)) {
            return false;
        }
        if (!reactionArrow && r1.getReactionArrowType() != r2.getReactionArrowType()) {
            return false;
        }
        // && binds tighter than ||. When steps are compared, both the single-step flag and the
        // number of steps must match.
        return multiStepReaction || r1.isSingleStepReaction() == r2.isSingleStepReaction()
                && r1.getReactionSteps().size() == r2.getReactionSteps().size();
    }

    /**
     * Components are matched by position, so the same molecules in another order compare unequal.
     */
    private boolean components(Molecule[] c1, Molecule[] c2, StructureDiffer context) {
        if (c1.length != c2.length) {
            return false;
        }
        for (int i = 0; i < c1.length; i++) {
            if (!super.isEqual(c1[i], c2[i], context)) {
                return false;
            }
        }
        return true;
    }
}
