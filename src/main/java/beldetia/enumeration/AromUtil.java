package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Markers of the ambiguous aromatic rings of Markush structures (rings whose aromaticity depends
 * on the R-group expansion): each atom of such a ring carries the marker of the ring.
 */
public final class AromUtil {

    /** The atom property holding the set of markers of an atom. */
    static final String MARKERS = "beldetia.enumeration.ambigAromRings";
    private static final String PREFIX = "ambigAromRing";

    private AromUtil() {
    }

    /** The marker of the ring of the given index. */
    public static String createAmbigAromRingMarker(int ringIndex) {
        // Index 3 gives "ambigAromRing3".
        return PREFIX + ringIndex;
    }

    /** The markers of the ambiguous rings the atom belongs to (empty if none). */
    @SuppressWarnings("unchecked")
    public static Set<String> getAmbigAromRingMarkers(MolAtom atom) {
        Object o = atom.getProperty(MARKERS);
        // A property that is missing or not a Set gives the empty set. The view is read-only.
        return o instanceof Set ? Collections.unmodifiableSet((Set<String>) o) : Collections.<String>emptySet();
    }

    /** Adds a ring marker to the atom. */
    @SuppressWarnings("unchecked")
    public static void addAmbigAromRingMarker(MolAtom atom, String marker) {
        Object o = atom.getProperty(MARKERS);
        // The stored set is copied, never changed in place, so views returned earlier keep their
        // contents. Insertion order is kept and duplicate markers are ignored.
        Set<String> s = o instanceof Set ? new LinkedHashSet<>((Set<String>) o) : new LinkedHashSet<>();
        s.add(marker);
        atom.putProperty(MARKERS, s);
    }

    public static void clearAmbigAromRingMarkers(MolAtom atom) {
        atom.removeProperty(MARKERS);
    }

    public static void clearAmbigAromRingMarkers(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            clearAmbigAromRingMarkers(mol.getAtom(i));
        }
    }
}
