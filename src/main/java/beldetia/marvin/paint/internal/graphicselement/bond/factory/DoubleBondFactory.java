/*
 * Builds DoubleBond representations for bonds of type MolBond.DOUBLE. Each instance gets a shape
 * calculator that ShapeCalculatorSelector picks for that bond.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.DoubleBond;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.MolBond;

/**
 * A factory for double bonds.
 *
 */
public class DoubleBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // Only the type is tested, so any DOUBLE bond passes, including those carrying the
        // CTUNSPEC flags that DoubleCisOrTransOrUnspecBondFactory also accepts.
        return bond.getType() == MolBond.DOUBLE;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        ShapeCalculator calculator = ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond);
        return new DoubleBond(bond,configuration,calculator);
    }

}
