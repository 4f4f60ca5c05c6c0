package beldetia.enumeration.bracket;

import beldetia.struc.Molecule;
import beldetia.struc.SgroupType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Polymer S-groups: the bracket types that describe polymers.
 */
public final class PolymerUtil {

    /**
     * Unmodifiable, so callers cannot change the shared set. ANY is included, so S-groups of
     * unspecified polymer type count as well.
     */
    private static final Set<SgroupType> POLYMER_TYPES = Collections.unmodifiableSet(EnumSet.of(
            SgroupType.SRU, SgroupType.MONOMER, SgroupType.MER, SgroupType.COPOLYMER, SgroupType.COPOLYMER_ALT,
            SgroupType.COPOLYMER_RAN, SgroupType.COPOLYMER_BLK, SgroupType.CROSSLINK, SgroupType.MODIFICATION,
            SgroupType.GRAFT, SgroupType.ANY));

    private PolymerUtil() {
    }

    /** The S-group types of polymers. */
    public static Set<SgroupType> getRelevantTypes() {
        return POLYMER_TYPES;
    }

    /** Whether the molecule has an S-group of a polymer type. */
    public static boolean hasPolymerSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            // A single S-group of any of these types is enough. Only the S-groups this molecule
            // reports are looked at.
            if (POLYMER_TYPES.contains(mol.getSgroup(i).getSgroupType())) {
                return true;
            }
        }
        return false;
    }
}
