/*
 * Builds SingleBond representations for single bonds and for aromatic bonds flagged as
 * aromatic-ring bonds, so those aromatic bonds are drawn as plain single lines. Each instance gets
 * a shape calculator picked for the bond by ShapeCalculatorSelector.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.SingleBond;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.MolBond;

/**
 * A factory for single bonds.
 *
 */
public class SingleBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // The property is read by the string form of the aromatic-ring-bond key; it may be absent.
        Object aromaticProperty = bond.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_AROMATIC_RING_BOND.toString());
        // An aromatic bond counts only when the property is present and true, which is the
        // complement of AromaticBondFactory's test, so the two factories do not overlap.
        boolean isSupportedAromatic = bond.getType() == MolBond.AROMATIC
                && aromaticProperty != null && ((Boolean) aromaticProperty).booleanValue();
        return bond.getType() == MolBond.SINGLE || isSupportedAromatic;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        // The same calculator selection is used for true single bonds and for the aromatic bonds
        // accepted here.
        ShapeCalculator calculator = ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond);
        return new SingleBond(bond,configuration,calculator);
    }

}
