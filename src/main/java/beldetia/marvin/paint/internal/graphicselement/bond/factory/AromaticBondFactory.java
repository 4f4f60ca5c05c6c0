/*
 * Builds AromaticBond representations for aromatic bonds not marked as aromatic-ring bonds. Each
 * instance gets a shape calculator chosen for that bond by the ShapeCalculatorSelector singleton.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.AromaticBond;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.MolBond;

/**
 * A factory for aromatic bonds.
 *
 */
public class AromaticBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // An absent or false aromatic-ring property is accepted here. SingleBondFactory accepts
        // exactly the aromatic bonds where it is true, so each aromatic bond with a Boolean or
        // absent property matches one of the two.
        Object aromatic = bond.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_AROMATIC_RING_BOND.toString());
        return bond.getType() == MolBond.AROMATIC && (aromatic == null || !((Boolean) aromatic).booleanValue());
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        // A calculator is selected for each bond when its representation is created.
        ShapeCalculator calculator = ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond);
        return new AromaticBond(bond,configuration,calculator);
    }

}
