package beldetia.marvin.paint.internal.util;

import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.struc.MolBond;

/**
 * How many parallel lines a bond is drawn with.
 */
public class BondTypeUtil {

    /** @return true for bonds drawn as one line: single, any, coordinate, conjugated, and aromatic bonds of a ring drawn with a circle */
    public static boolean isSingleLine(MolBond bond) {
        int t = bond.getType();
        return t == MolBond.SINGLE || t == MolBond.ANY || t == MolBond.COORDINATE
                || t == MolBond.CONJUGATED || (t == MolBond.AROMATIC && isRingCircleBond(bond));
    }

    /** @return true for bonds drawn as two lines: double, aromatic, and the aromatic or-types */
    public static boolean isDoubleLine(MolBond bond) {
        int t = bond.getType();
        // An aromatic bond counts as single-line or double-line depending on the ring-circle
        // property, never both.
        return t == MolBond.DOUBLE || (t == MolBond.AROMATIC && !isRingCircleBond(bond))
                || t == MolBond.SINGLE_OR_AROMATIC || t == MolBond.DOUBLE_OR_AROMATIC;
    }

    /** @return true for bonds that need the room of three lines: triple and single-or-double */
    public static boolean isTripleLine(MolBond bond) {
        int t = bond.getType();
        return t == MolBond.TRIPLE || t == MolBond.SINGLE_OR_DOUBLE;
    }

    private static boolean isRingCircleBond(MolBond bond) {
        Object p = bond.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_AROMATIC_RING_BOND.toString());
        // Only a Boolean true counts. A missing property, or one of another type, means no ring
        // circle.
        return p instanceof Boolean && (Boolean) p;
    }
}
