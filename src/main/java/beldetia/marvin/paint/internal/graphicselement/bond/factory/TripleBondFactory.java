/*
 * Builds a TripleBond representation for bonds of type MolBond.TRIPLE; no shape calculator is
 * passed, only the bond and configurer.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.TripleBond;
import beldetia.struc.MolBond;

/**
 * A factory for triple bonds.
 *
 */
public class TripleBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // Only the bond type is compared, not flags or properties.
        return bond.getType() == MolBond.TRIPLE;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        return new TripleBond(bond,configuration);
    }

}
