package beldetia.marvin.sketch.util.join;

import beldetia.struc.MolAtom;

/**
 * Decides whether a candidate pair of atoms may be merged when structures are joined.
 */
public interface JoinPointFilter {
    /**
     * True lets the pair be merged; false rejects it.
     */
    boolean isValidJoin(MolAtom first, MolAtom second);
}
