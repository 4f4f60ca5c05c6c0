package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.SingleBond;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.MolBond;

/**
 * Chooses the factory of a bond's representation. The order matters: peptide bonds and the
 * cis/trans query forms of double bonds come before plain double bonds.
 */
public class BondRepresentationFactorySelector {

    /**
     * The first supporting factory wins, so any factory that would also accept a more specific
     * bond must come after the specific one.
     */
    private static final BondRepresentationFactory[] FACTORIES = {
            new TemporalPeptideBondFactory(),
            new DoubleCisOrTransOrUnspecBondFactory(),
            new DoubleCisOrTransBondFactory(),
            new DoubleBondFactory(),
            new TripleBondFactory(),
            new SingleBondFactory(),
            new AromaticBondFactory(),
            new SingleOrDoubleBondFactory(),
            new SingleOrAromaticBondFactory(),
            new DoubleOrAromaticBondFactory(),
            new CoordinateBondFactory(),
            new AnyBondFactory()};

    /**
     * @return the representation of the bond from the first factory that supports it; a single
     *         line for a type no factory draws (conjugated bonds)
     */
    public static BondRepresentation createBondShape(MolBond bond, BondConfigurer config) {
        for (BondRepresentationFactory f : FACTORIES) {
            if (f.isSupported(bond)) {
                return f.newInstance(bond, config);
            }
        }
        // The fallback is a single line drawn with the shape calculator normally selected for the
        // bond.
        return new SingleBond(bond, config, ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond));
    }

    /**
     * @return the representation of a bond of an aromatic ring drawn with a circle: aromatic
     *         bonds become single lines, the circle stands for the rest
     */
    public static BondRepresentation createBondShapeForAromaticRingBond(MolBond bond, BondConfigurer config) {
        // Aromatic bonds become single lines here because the circle shows aromaticity. Every
        // other type goes through the normal selection.
        if (bond.getType() == MolBond.AROMATIC) {
            return new SingleBond(bond, config, ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond));
        }
        return createBondShape(bond, config);
    }
}
