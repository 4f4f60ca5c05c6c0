package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolBond;
import beldetia.struc.StereoConstants;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Bond codes of the SKC format, read from the bond flags.
 */
public class MolBondInfo {

    private MolBondInfo() {
    }

    /** Returns the topology code (property 43): 1 ring, 2 chain, 0 any. */
    public static int getTopology(int flags) {
        // The masked field is moved down 10 bits. This gives the SKC codes only while
        // TOPOLOGY_MASK starts at bit 10.
        return (flags & MolBond.TOPOLOGY_MASK) >> 10;
    }

    /**
     * Returns the stereo code (property 41): 1 wedge up, 6 wedge down, 4 wavy (either), 3 double
     * bond cis or trans unknown, 0 none.
     */
    public static int getBondStereo(int flags) {
        // Only the first stereo field is read; "cis or trans unknown" is reported only when no
        // wedge or wavy flag is set.
        switch (flags & StereoConstants.STEREO1_MASK) {
            case StereoConstants.UP:
                return 1;
            case StereoConstants.DOWN:
                return 6;
            case StereoConstants.WAVY:
                return 4;
            default:
                return (flags & StereoConstants.CTUNSPEC) != 0 ? 3 : 0;
        }
    }

    /**
     * Returns the bond order code (property 40): 1 single, 2 double, 3 triple, 4 aromatic,
     * 5 single or double, 6 single or aromatic, 7 double or aromatic, 8 any; other types are
     * written as single.
     */
    public static int getBondOrder(int type) {
        switch (type) {
            case MolBond.DOUBLE:
            case MolBond.TRIPLE:
            case MolBond.AROMATIC:
            case MolBond.SINGLE_OR_DOUBLE:
            case MolBond.SINGLE_OR_AROMATIC:
            case MolBond.DOUBLE_OR_AROMATIC:
                // These constants are returned unchanged, so their values must equal SKC codes 2
                // to 7.
                return type;
            case MolBond.ANY:
                return 8;
            default:
                // Single bonds and every unlisted type both become 1.
                return 1;
        }
    }

    /**
     * Returns the reacting center code (property 44) kept in bits 12-15 of the flags: 1 center,
     * 2 not changed, 4 made or broken, 8 order changed, 12 made and changed, 15 not a center.
     */
    public static int getSkcBondReactionStatus(int flags) {
        // The four bits give values 0 to 15.
        return (flags & MolBond.REACTING_CENTER_MASK) >> 12;
    }

    /** Rounds half up to the given number of decimals. */
    public static double round(double value, int decimals) {
        // valueOf goes through the shortest decimal string, so round(2.675, 2) gives 2.68, not the
        // 2.67 of the binary value.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
