/*
 * Builds a DoubleCisOrTransBond representation for bonds whose stereo flags match one fixed
 * pattern; the bond type itself is not checked.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.DoubleCisOrTransBond;
import beldetia.struc.MolBond;

/**
 * A factory for double cis-or-trans bonds.
 *
 */
public class DoubleCisOrTransBondFactory implements BondRepresentationFactory {

    /**
     * Only bits inside STEREO2_MASK take part in the comparison, so bits outside the mask do not
     * matter.
     */
    @Override
    public boolean isSupported(MolBond bond) {
        //bits 6 and 7 set, bit 8 clear
        return (bond.getFlags() & MolBond.STEREO2_MASK) == 192;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        return new DoubleCisOrTransBond(bond,configuration);
    }

}
