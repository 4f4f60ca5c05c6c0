/*
 * Builds an AnyBond representation for bonds whose type is MolBond.ANY; isSupported is the test,
 * and newInstance passes the bond and configurer straight through.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.AnyBond;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.struc.MolBond;

/**
 * A factory for any bond.
 *
 */
public class AnyBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // Only the type is compared; flags and properties play no part.
        return bond.getType() == MolBond.ANY;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        return new AnyBond(bond,configuration);
    }

}
