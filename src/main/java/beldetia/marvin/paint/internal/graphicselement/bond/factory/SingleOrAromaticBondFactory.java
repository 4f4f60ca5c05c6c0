/*
 * Builds SingleOrAromaticBond representations for bonds of type MolBond.SINGLE_OR_AROMATIC, each
 * with a shape calculator picked for that bond by ShapeCalculatorSelector.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.SingleOrAromaticBond;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.MolBond;

/**
 * A factory for single or aromatic bonds.
 *
 */
public class SingleOrAromaticBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // Only the bond type decides support; flags and properties are ignored.
        return bond.getType() == MolBond.SINGLE_OR_AROMATIC;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        // A calculator is selected for each bond as its representation is created.
        ShapeCalculator calculator = ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond);
        return new SingleOrAromaticBond(bond,configuration,calculator);
    }

}
