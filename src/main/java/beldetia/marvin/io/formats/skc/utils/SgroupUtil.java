package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * S-group codes of the SKC format.
 */
public class SgroupUtil {

    private SgroupUtil() {
    }

    /**
     * Returns the SKC group type code (property 54) of an S-group: 2 abbreviation, 3 SRU,
     * 4 monomer, 5 mer, 6 copolymer (7 alternating, 8 random, 9 block), 10 crosslink, 11 graft,
     * 12 modification, 13 component, 14 mixture, 15 formulation, 16 multiple, 17 generic, 18 any;
     * 0 for a type the format has no code for. The import reads the same codes.
     */
    public static byte getSkcGroupType(Sgroup sg) {
        // Every code fits in a byte.
        switch (sg.getType()) {
            case Sgroup.ST_SUPERATOM:
            // Amino acid groups get the abbreviation code too.
            case Sgroup.ST_AMINOACID:
                return 2;
            case Sgroup.ST_MULTIPLE:
                return 16;
            case Sgroup.ST_SRU:
                return 3;
            case Sgroup.ST_MONOMER:
                return 4;
            case Sgroup.ST_MER:
                return 5;
            case Sgroup.ST_COPOLYMER:
                // The subtype matters only for copolymers; any other subtype gives the plain code
                // 6.
                switch (sg.getSubType()) {
                    case Sgroup.SST_ALTERNATING:
                        return 7;
                    case Sgroup.SST_RANDOM:
                        return 8;
                    case Sgroup.SST_BLOCK:
                        return 9;
                    default:
                        return 6;
                }
            case Sgroup.ST_CROSSLINK:
                return 10;
            case Sgroup.ST_GRAFT:
                return 11;
            case Sgroup.ST_MODIFICATION:
                return 12;
            case Sgroup.ST_COMPONENT:
                return 13;
            case Sgroup.ST_MIXTURE:
                return 14;
            case Sgroup.ST_FORMULATION:
                return 15;
            case Sgroup.ST_GENERIC:
                return 17;
            case Sgroup.ST_ANY:
                return 18;
            default:
                // Types with no SKC code are written as 0.
                return 0;
        }
    }

    /**
     * Returns the connectivity of a polymer group as "HT" (head to tail), "HH" (head to head),
     * "EU" (either or unknown), or "" when none is set.
     */
    public static String getSkcConnectivity(Sgroup sg) {
        switch (sg.getConnectivity()) {
            case Sgroup.SCN_HEAD_TO_TAIL:
                return "HT";
            case Sgroup.SCN_HEAD_TO_HEAD:
                return "HH";
            case Sgroup.SCN_EITHER_UNKNOWN:
                return "EU";
            default:
                // Returns an empty string, never null, when no connectivity is set.
                return "";
        }
    }

    /**
     * Tells whether a group is shown expanded: a superatom group whose atoms are in the molecule
     * (not hidden behind its superatom); other groups are always expanded.
     */
    public static boolean isSgroupExpanded(Sgroup sg) {
        // Only a contracted SuperatomSgroup counts as not expanded.
        return !(sg instanceof SuperatomSgroup) || !((SuperatomSgroup) sg).isContracted();
    }
}
