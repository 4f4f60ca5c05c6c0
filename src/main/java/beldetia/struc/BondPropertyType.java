package beldetia.struc;

/**
 * Codes of bond property values used when bonds are built from file formats.
 */
public final class BondPropertyType {

    private BondPropertyType() {
    }

    /**
     * Double bond stereo values, as bits of the bond flags ({@link StereoConstants}).
     */
    public static final class DoubleBondStereo {
        /** Cis or trans: a known but unspecified configuration. */
        public static final int CIS_OR_TRANS = StereoConstants.CIS | StereoConstants.TRANS;

        private DoubleBondStereo() {
        }
    }

    /**
     * Reacting center codes. The code is kept in bits 12..15 of the bond flags
     * ({@link MolBond#REACTING_CENTER_MASK}); NOT_CENTER is stored as 15.
     */
    public static final class ReactingCenter {
        /**
         * Stored masked to the four-bit field, -1 becomes 15 (all ones), so it cannot clash with
         * the positive codes below.
         */
        public static final int NOT_CENTER = -1;
        public static final int CENTER = 1;
        public static final int NOT_CHANGE = 2;
        public static final int MAKE_OR_BREAK = 4;
        public static final int CHANGE = 8;
        /**
         * Codes combine as bits: MAKE_AND_CHANGE is MAKE_OR_BREAK | CHANGE (4 | 8 = 12).
         */
        public static final int MAKE_AND_CHANGE = 12;

        private ReactingCenter() {
        }
    }

    /**
     * Bond topology codes. The code shifted by 10 bits is the topology part of the bond flags
     * (0x400 ring, 0x800 chain).
     */
    public static final class Topology {
        /**
         * Shifted by 10 bits: RING gives 0x400 and CHAIN gives 0x800.
         */
        public static final int RING = 1;
        public static final int CHAIN = 2;

        private Topology() {
        }
    }
}
