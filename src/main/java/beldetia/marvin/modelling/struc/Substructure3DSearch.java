package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;

/**
 * The settings of a search matching a query structure onto a 3D target: a fixed (frozen) atom
 * mapping, where -1 lets the atom map onto any equivalent atom, and whether the exact (graph)
 * matching and the geometry matching (within a distance tolerance in angstroms) are skipped.
 */
public class Substructure3DSearch {

    private Molecule target;
    private int[] frozenMatch;
    /**
     * Geometry is left out unless it is switched on, and the tolerance stays 0 until it is set.
     */
    private boolean ignoreGeometry = true;
    private double geometryTolerance;
    private boolean ignoreExact;

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /** @param match for each target atom the query atom it must map to, or -1 for any */
    public void setFrozenMatch(int[] match) {
        // The array is kept as given, so later changes by the caller are seen.
        frozenMatch = match;
    }

    /**
     * @param ignore whether the geometry is left out of the matching
     * @param tolerance the largest RMS deviation (angstroms) of a geometric match
     */
    public void setIgnoreGeometryMatching(boolean ignore, double tolerance) {
        ignoreGeometry = ignore;
        // The tolerance is stored even when geometry is ignored.
        geometryTolerance = tolerance;
    }

    public void setIgnoreExactMatching(boolean ignore) {
        ignoreExact = ignore;
    }
}
