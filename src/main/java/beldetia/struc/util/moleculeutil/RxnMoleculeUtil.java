package beldetia.struc.util.moleculeutil;

import beldetia.core.builders.ReactionBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.RxnMolecule;

/**
 * Classifies positions of a reaction drawing relative to the reaction arrow.
 */
public class RxnMoleculeUtil {

    private RxnMoleculeUtil() {
    }

    /**
     * The component type of a structure at (x, y, z) for the arrow from ar[0] to ar[1]: a point
     * before the arrow's start (projected on the arrow's line) is a reactant, one beyond its end
     * a product, and one beside the arrow, between its ends, an agent. Without an arrow
     * everything is a reactant.
     * @return {@link RxnMolecule#REACTANTS}, {@link RxnMolecule#PRODUCTS} or
     * {@link RxnMolecule#AGENTS}
     */
    public static int determineComponentType(double x, double y, double z, DPoint3[] ar) {
        // Fewer than two points give no arrow.
        if (ar == null || ar.length < 2) {
            return RxnMolecule.REACTANTS;
        }
        double u = RxnMolecule.determineArrowDistance(x, y, z, ar);
        // Both bounds are inclusive: a point projecting exactly onto the start is a reactant, and
        // one on the end a product. u = 0.5 gives an agent.
        if (u <= 0) {
            return RxnMolecule.REACTANTS;
        } else if (u >= 1) {
            return RxnMolecule.PRODUCTS;
        }
        return RxnMolecule.AGENTS;
    }

    /** The builder component type of a structure centered at p, see {@link #determineComponentType}. */
    public static ReactionBuilder.ComponentType determineType(DPoint3 p, DPoint3[] ar) {
        switch (determineComponentType(p.x, p.y, p.z, ar)) {
            case RxnMolecule.PRODUCTS:
                return ReactionBuilder.ComponentType.PRODUCT;
            case RxnMolecule.AGENTS:
                return ReactionBuilder.ComponentType.AGENT;
            // Any other type reads as reactant, as determineComponentType does without an arrow.
            default:
                return ReactionBuilder.ComponentType.REACTANT;
        }
    }
}
