/*
 * Builds a TemporalPeptideBond representation for plain bonds whose two atoms both carry the
 * temporary object "atomicNumberFlag" equal to 135. Bold bonds and bonds with any stereo bit set
 * are rejected first.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.TemporalPeptideBond;
import beldetia.struc.MolBond;

/**
 * A factory for temporal peptide bonds.
 *
 */
public class TemporalPeptideBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // Boldness or any bit under STEREO_MASK rejects the bond before either atom is looked at.
        boolean decompositionOver = bond.isBold() || (bond.getFlags() & MolBond.STEREO_MASK) > 0;
        if (decompositionOver) {
            return false;
        } else {
            //is it a peptide bond
            if ((bond.getAtom1().getTemporaryObject("atomicNumberFlag") != null)
                    && (bond.getAtom2().getTemporaryObject("atomicNumberFlag") != null)) {
                // Both null checks come first, so equals is never called on a missing flag.
                // equals(135) compares with a boxed Integer, so a stored value of another numeric
                // type would not match.
                if (bond.getAtom1().getTemporaryObject("atomicNumberFlag").equals(135)
                        && bond.getAtom2().getTemporaryObject("atomicNumberFlag").equals(135)) {
                    return true;
                }
            }
        }
        // Reached when either atom lacks the flag or holds a different value.
        return false;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond,BondConfigurer configuration) {
        return new TemporalPeptideBond(bond,configuration);
    }

}
