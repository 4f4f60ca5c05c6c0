package beldetia.struc;

import java.util.Set;

/**
 * Codes of atom property values used when atoms are built from file formats.
 */
public final class AtomPropertyType {

    /** Three-letter amino acid codes, which readers keep as pseudo atoms. */
    public static final Set<String> aminoAcids = Set.of("Ala", "Arg", "Asn", "Asp", "Cys", "Gln",
            "Glu", "Gly", "His", "Ile", "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr",
            "Val", "Sec", "Pyl", "Asx", "Glx", "Xaa");

    /** Beilstein generic group labels (alkyl, aryl, heterocyclic ... groups). */
    public static final Set<String> belsteinGeneric = Set.of("ACY", "ABC", "AHC", "AOX", "ARY",
            "AYL", "AEL", "ALK", "CAL", "CEL", "CHC", "CXX", "CYC", "HAR", "HET", "CBC", "ALH",
            "AEH", "AYH", "ARH", "CAH", "CEH", "CHH", "CXH", "CYH", "HAH", "HEH", "ABH", "AHH",
            "AOH", "ACH");

    private AtomPropertyType() {
    }

    /**
     * Enhanced stereo group types, as held by {@link MolAtom#getStereoGroupType()}.
     */
    public static final class EnhancedStereo {
        /**
         * Codes run 1 to 3; 0 is not one of them.
         */
        public static final int ABS = 1;
        public static final int OR = 2;
        public static final int AND = 3;

        private EnhancedStereo() {
        }
    }

    /**
     * Query atom kinds. Those with a special atomic number of {@link MolAtom} have that number as
     * code; the other generic atoms (halogen, metal and the "with hydrogen" variants) have codes
     * above the special atomic numbers and are stored as pseudo atoms labelled with their alias.
     */
    public static final class QueryAtom {
        /**
         * These are aliases of the MolAtom constants, so they follow any change made there.
         */
        public static final int LIST = MolAtom.LIST;
        public static final int NOTLIST = MolAtom.NOTLIST;
        public static final int A = MolAtom.ANY;
        public static final int Q = MolAtom.HETERO;
        public static final int STAR = MolAtom.STAR;
        public static final int R = MolAtom.RGROUP;
        public static final int PSEUDO = MolAtom.PSEUDO;
        /**
         * Consecutive codes 140 to 146. A new kind must not equal a special atomic number of
         * MolAtom.
         */
        public static final int X = 140;
        public static final int XH = 141;
        public static final int M = 142;
        public static final int MH = 143;
        public static final int AH = 144;
        public static final int QH = 145;
        public static final int BEILSTEINGENERIC = 146;

        private QueryAtom() {
        }
    }
}
