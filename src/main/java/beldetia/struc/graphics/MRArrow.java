package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * Reaction arrow. Its type sets the heads: {@link #REGULAR} has one head at the end,
 * {@link #RESONANCE} one at each end, {@link #RETROSYNTHETIC} is drawn as a double line with an
 * open head and {@link #EQUILIBRIUM} as two opposite half arrows.
 */
public class MRArrow extends MPolyline {
    private static final long serialVersionUID = 1L;

    public static final int REGULAR = 0;
    public static final int RESONANCE = 1;
    public static final int RETROSYNTHETIC = 2;
    public static final int EQUILIBRIUM = 3;

    /** Head length and width. */
    private static final double HEAD_LENGTH = 0.5;
    private static final double HEAD_WIDTH = 0.4;
    /** Arrow flags: a head at the start is mirrored (bit 1); bits 2 and 4 are the half heads. */
    private static final int MIRRORED = 1;
    private static final int HALF_HEAD = 2;
    private static final int OTHER_HALF_HEAD = 4;

    private int type;

    /**
     * Creates a regular arrow with both ends at the origin.
     */
    public MRArrow() {
        this(new MPoint(0, 0, 0), new MPoint(0, 0, 0));
    }

    /**
     * Creates a regular arrow from <code>p1</code> to <code>p2</code>.
     */
    public MRArrow(MPoint p1, MPoint p2) {
        super(p1, p2);
        // setType() sets the heads, replacing any arrow values set by the superclass constructor.
        setType(REGULAR);
    }

    @Override
    public MRArrow clone() {
        // The type is a primitive and the superclass copies the arrow arrays, so the copy is
        // independent of the original.
        return (MRArrow) super.clone();
    }

    /**
     * Returns {@link #REGULAR}, {@link #RESONANCE}, {@link #RETROSYNTHETIC} or
     * {@link #EQUILIBRIUM}.
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the type and the heads that go with it.
     */
    public void setType(int t) {
        type = t;
        boolean twoHeads = t == RESONANCE || t == EQUILIBRIUM;
        // Every type has a head at the end.
        setArrowLength(1, HEAD_LENGTH);
        setArrowWidth(1, HEAD_WIDTH);
        // A zero length and width removes the start head. An unknown type gets the same heads as
        // REGULAR.
        setArrowLength(0, twoHeads ? HEAD_LENGTH : 0);
        setArrowWidth(0, twoHeads ? HEAD_WIDTH : 0);
        // RESONANCE gives flags 1 at the start and 0 at the end. EQUILIBRIUM gives 5 (1 + 4) at
        // the start and 2 at the end, so the two half heads point opposite ways.
        setArrowFlags(0, !twoHeads ? 0 : t == EQUILIBRIUM ? MIRRORED | OTHER_HALF_HEAD : MIRRORED);
        setArrowFlags(1, t == EQUILIBRIUM ? HALF_HEAD : 0);
    }
}
