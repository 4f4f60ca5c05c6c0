/*
 * Builds a DoubleCisOrTransOrUnspecBond representation for double bonds that carry the
 * cis-or-trans-unspecified flag bits.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.DoubleCisOrTransOrUnspecBond;
import beldetia.struc.MolBond;

/**
 * A factory for double cis-or-trans-or-unspecified bonds.
 *
 */
public class DoubleCisOrTransOrUnspecBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // Every bit of CTUNSPEC must be set, not just one, and the bond type must also be DOUBLE.
        return bond.getType() == MolBond.DOUBLE && (bond.getFlags() & MolBond.CTUNSPEC) == MolBond.CTUNSPEC;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        return new DoubleCisOrTransOrUnspecBond(bond,configuration);
    }

}
