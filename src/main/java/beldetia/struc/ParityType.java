package beldetia.struc;

/**
 * Kinds of stereo parity an atom can have.
 */
public final class ParityType {
    /** No stereo parity. */
    public static final int NONE = 0;
    /** Parity of a tetrahedral stereo center. */
    public static final int TETRAHEDRAL = 1;
    /** Parity of an allene-like (axial) stereo center. */
    public static final int ALLENE = 2;

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private ParityType() {
    }
}
