/*
 * Builds a CoordinateBond representation for bonds of type MolBond.COORDINATE; newInstance hands
 * over the bond and configurer without a shape calculator.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.CoordinateBond;
import beldetia.struc.MolBond;

/**
 * A factory for coordinate bonds.
 *
 */
public class CoordinateBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // Only the bond type is compared, not its flags.
        return bond.getType() == MolBond.COORDINATE;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        return new CoordinateBond(bond,configuration);
    }

}
