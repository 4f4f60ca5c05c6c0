package beldetia.marvin.paint.internal.bounds;

import beldetia.struc.MolAtom;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Remembers the atoms whose bounds reach the left, right, top and bottom edge of a molecule's
 * bounds, so that the next bound calculation can measure only those.
 */
public class BorderAtomCache {

    /**
     * Each field keeps the pair with the extreme edge so far. The first registered pair with
     * bounds fills all four, so they are null or set together.
     */
    private AtomToBoundPair minX, maxX, minY, maxY;

    /** Takes the atom into account: it replaces an edge atom whose bounds it passes. */
    public void registerAtom(AtomToBoundPair pair) {
        java.awt.geom.Rectangle2D r = pair.getBounds();
        // A pair without bounds changes nothing and does not make the cache valid.
        if (r == null) {
            return;
        }
        // Comparisons are strict, so on a tie the earlier registered atom keeps the edge.
        if (minX == null || r.getMinX() < minX.getBounds().getMinX()) {
            minX = pair;
        }
        if (maxX == null || r.getMaxX() > maxX.getBounds().getMaxX()) {
            maxX = pair;
        }
        if (minY == null || r.getMinY() < minY.getBounds().getMinY()) {
            minY = pair;
        }
        if (maxY == null || r.getMaxY() > maxY.getBounds().getMaxY()) {
            maxY = pair;
        }
    }

    /** @return the edge atoms, each once */
    public Set<MolAtom> getAtoms() {
        // The LinkedHashSet drops an atom holding several edges and keeps the order minX, maxX,
        // minY, maxY: one to four atoms.
        Set<MolAtom> atoms = new LinkedHashSet<>();
        for (AtomToBoundPair p : new AtomToBoundPair[]{minX, maxX, minY, maxY}) {
            if (p != null) {
                atoms.add(p.getAtom());
            }
        }
        return atoms;
    }

    /** @return true once an atom has been registered */
    public boolean isValid() {
        // Checking minX suffices, since the first registration sets all four.
        return minX != null;
    }

    /** Forgets the edge atoms. */
    public void reset() {
        minX = maxX = minY = maxY = null;
    }
}
