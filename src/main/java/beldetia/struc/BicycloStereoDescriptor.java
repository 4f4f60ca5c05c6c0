package beldetia.struc;

/**
 * Bicyclo stereo information of a bridgehead substituent: tells towards which of the two bridges
 * of a bicyclic system the bond from the bridgehead to the connection atom points.
 * <p>
 * Read from CXSMILES (the {@code TLB}, {@code THB} and {@code TEB} features) and stored on the
 * bridgehead atom.
 */
public class BicycloStereoDescriptor {

    /** The bond points towards the higher bridge. */
    public static final int TOWARDS_HIGHER_BRIDGE = 4;
    /** The bond points towards the lower bridge. */
    public static final int TOWARDS_LOWER_BRIDGE = 5;
    /** The direction is unspecified: either bridge. */
    public static final int TOWARDS_EITHER_BRIDGE = 6;

    private final MolAtom connectionAtom;
    /**
     * The value is not checked against the TOWARDS_* constants.
     */
    private final int value;
    private final MolAtom[] lowerBridge;
    private final MolAtom[] higherBridge;

    /**
     * @param connectionAtom the atom bonded to the bridgehead whose direction is described
     * @param value {@link #TOWARDS_HIGHER_BRIDGE}, {@link #TOWARDS_LOWER_BRIDGE} or
     *        {@link #TOWARDS_EITHER_BRIDGE}
     * @param lowerBridge the atoms of the lower bridge
     * @param higherBridge the atoms of the higher bridge
     */
    public BicycloStereoDescriptor(MolAtom connectionAtom, int value, MolAtom[] lowerBridge,
            MolAtom[] higherBridge) {
        this.connectionAtom = connectionAtom;
        this.value = value;
        // The bridge arrays are copied, so later edits by the caller do not change the descriptor.
        // Null bridge arrays throw a NullPointerException here.
        this.lowerBridge = lowerBridge.clone();
        this.higherBridge = higherBridge.clone();
    }

    /** Returns the atom bonded to the bridgehead whose direction is described. */
    public MolAtom getConnectionAtom() {
        // The atom itself is not copied.
        return connectionAtom;
    }

    /** Returns the direction, one of the {@code TOWARDS_*} constants. */
    public int getValue() {
        return value;
    }

    /** Returns the atoms of the lower bridge. */
    public MolAtom[] getLowerBridge() {
        // Each call returns a new copy; the atoms in it are shared.
        return lowerBridge.clone();
    }

    /** Returns the atoms of the higher bridge. */
    public MolAtom[] getHigherBridge() {
        // Each call returns a new copy; the atoms in it are shared.
        return higherBridge.clone();
    }
}
