package beldetia.marvin.paint.internal.bounds;

import beldetia.struc.MolAtom;

import java.awt.geom.Rectangle2D;

/**
 * An atom with the bounds it was drawn in.
 */
public class AtomToBoundPair {

    private final MolAtom atom;
    private final Rectangle2D bounds;

    /**
     * Bounds may be null; BorderAtomCache ignores such pairs.
     */
    public AtomToBoundPair(MolAtom atom, Rectangle2D bounds) {
        this.atom = atom;
        this.bounds = bounds;
    }

    public MolAtom getAtom() {
        return atom;
    }

    public Rectangle2D getBounds() {
        return bounds;
    }
}
