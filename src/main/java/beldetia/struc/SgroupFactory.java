package beldetia.struc;

import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Creates an S-group object of the class that fits its type. The group is not added to the
 * molecule.
 */
public class SgroupFactory {

    private SgroupFactory() {
    }

    /**
     * The switch throws NullPointerException for a null type. Every polymer type, ANY included,
     * becomes a RepeatingUnitSgroup. Types without a case of their own get a plain Sgroup.
     */
    public static Sgroup createSgroup(Molecule m, SgroupType type) {
        switch (type) {
            case SUPERATOM:
                return new SuperatomSgroup(m);
            case AMINOACID:
                return new AminoAcidSgroup(m);
            case DATA:
                return new DataSgroup(m);
            case MULTICENTER:
                return new MulticenterSgroup(m);
            case MULTIPLE:
                return new MultipleSgroup(m, true);
            case SRU:
            case MONOMER:
            case MER:
            case COPOLYMER:
            case COPOLYMER_ALT:
            case COPOLYMER_RAN:
            case COPOLYMER_BLK:
            case CROSSLINK:
            case GRAFT:
            case MODIFICATION:
            case ANY:
                RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m, "", type.getIntType());
                // The copolymer variants share ST_COPOLYMER, so only the subtype set here tells
                // ALT, RAN and BLK apart. The other types set 0.
                sru.setSubType(type.getSubType());
                return sru;
            default:
                return new Sgroup(m, type.getIntType());
        }
    }

    /** Creates an S-group from its type code ({@code Sgroup.ST_*}). */
    public static Sgroup createSgroup(Molecule m, int type) {
        // An unknown code throws IllegalArgumentException. For ST_COPOLYMER the result is the
        // constant whose subtype equals SST_NONE, else the plain COPOLYMER.
        return createSgroup(m, SgroupType.getType(type, Sgroup.SST_NONE));
    }
}
