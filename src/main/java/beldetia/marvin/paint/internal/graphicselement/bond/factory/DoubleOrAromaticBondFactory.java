/*
 * Builds DoubleOrAromaticBond representations for bonds of type MolBond.DOUBLE_OR_AROMATIC, each
 * with a shape calculator picked for that bond by ShapeCalculatorSelector.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.DoubleOrAromaticBond;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.MolBond;

/**
 * A factory for double-or-aromatic bonds.
 *
 */
public class DoubleOrAromaticBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // Only the bond type decides support.
        return bond.getType() == MolBond.DOUBLE_OR_AROMATIC;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        // The calculator is chosen per bond, so bonds in the same molecule can get different shape
        // calculators.
        ShapeCalculator calculator = ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond);
        return new DoubleOrAromaticBond(bond,configuration,calculator);
    }

}
