package beldetia.marvin.sketch.modules;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Rules of S-group creation and editing in the editor.
 */
public class SgroupValidate {

    /**
     * The S-group type code (Sgroup.ST_*) created by an editor S-group command. The command
     * numbers follow the editor's group menu: 17 superatom, 18 multiple, 19 SRU, 20 monomer,
     * 21 mer, 22-24 copolymer (alternating, block, random), 25 crosslink, 26 modification,
     * 27 graft, 28 mixture, 29 component, 30 formulation, 31 any polymer, 32 generic, 33 data,
     * 34 multicenter, 35 amino acid; -1 for any other number.
     */
    public static int getSgroupType(int cmd) {
        switch (cmd) {
            case 17: return Sgroup.ST_SUPERATOM;
            case 18: return Sgroup.ST_MULTIPLE;
            case 19: return Sgroup.ST_SRU;
            case 20: return Sgroup.ST_MONOMER;
            case 21: return Sgroup.ST_MER;
            // All three copolymer commands give the same code, so the kind (alternating, block or
            // random) is not carried by the result.
            case 22:
            case 23:
            case 24: return Sgroup.ST_COPOLYMER;
            case 25: return Sgroup.ST_CROSSLINK;
            case 26: return Sgroup.ST_MODIFICATION;
            case 27: return Sgroup.ST_GRAFT;
            case 28: return Sgroup.ST_MIXTURE;
            case 29: return Sgroup.ST_COMPONENT;
            case 30: return Sgroup.ST_FORMULATION;
            case 31: return Sgroup.ST_ANY;
            case 32: return Sgroup.ST_GENERIC;
            case 33: return Sgroup.ST_DATA;
            case 34: return Sgroup.ST_MULTICENTER;
            case 35: return Sgroup.ST_AMINOACID;
            default: return -1;
        }
    }

    /**
     * Whether creating or removing a group of this type changes the structure drawn (groups that
     * are expanded and contracted: abbreviations, multiple groups, amino acids); such a group can
     * not sit inside another one.
     */
    public static boolean isStructureChanging(SgroupType type) {
        return type == SgroupType.SUPERATOM || type == SgroupType.MULTIPLE
                || type == SgroupType.AMINOACID;
    }

    /** Whether the group shows an editable subscript label (abbreviations). */
    public static boolean canHaveSubScript(Sgroup sg) {
        return sg instanceof SuperatomSgroup;
    }

    /**
     * Whether the group shows the polymer connectivity superscript (head-to-tail, head-to-head,
     * either): repeating units whose graph has atoms.
     */
    public static boolean canHavePolymerSuperScript(MoleculeGraph g, SgroupType type) {
        // A null or empty graph never shows the superscript, whatever its type.
        if (g == null || g.getAtomCount() == 0) {
            return false;
        }
        // Multiple, superatom, data, mixture, component, formulation, generic, multicenter and
        // amino acid groups are left out.
        return type == SgroupType.SRU || type == SgroupType.COPOLYMER
                || type == SgroupType.COPOLYMER_ALT || type == SgroupType.COPOLYMER_RAN
                || type == SgroupType.COPOLYMER_BLK || type == SgroupType.ANY
                || type == SgroupType.MONOMER || type == SgroupType.MER
                || type == SgroupType.CROSSLINK || type == SgroupType.GRAFT
                || type == SgroupType.MODIFICATION;
    }
}
