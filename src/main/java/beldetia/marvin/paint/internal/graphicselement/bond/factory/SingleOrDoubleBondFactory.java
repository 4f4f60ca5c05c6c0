/*
 * Builds a SingleOrDoubleBond representation for bonds of type MolBond.SINGLE_OR_DOUBLE, handing
 * over the bond and configurer without a shape calculator.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.SingleOrDoubleBond;
import beldetia.struc.MolBond;

/**
 * A factory for single-or-double bonds.
 *
 */
public class SingleOrDoubleBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // Only the bond type is compared.
        return bond.getType() == MolBond.SINGLE_OR_DOUBLE;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        return new SingleOrDoubleBond(bond,configuration);
    }

}
