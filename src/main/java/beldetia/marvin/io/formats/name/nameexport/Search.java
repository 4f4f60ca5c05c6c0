package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Finds the components of ring systems.
 */
class Search {

    /**
     * Only static methods; never instantiated.
     */
    private Search() {
    }

    /**
     * The monocyclic components of a ring system, one for each ring of its smallest set of
     * smallest rings, each a copy of the ring's atoms and bonds with the indexes of the whole
     * structure ({@code atomIndexMap} of the system) as its map.
     * @param onlyMancude accept only rings with the maximum number of non-cumulative double
     *        bonds (each atom is unsaturated, or is a divalent hetero atom such as the N-H of
     *        pyrrole or the O of furan)
     * @return the components, or null if a ring is not mancude (when asked) or has no known
     *         name
     */
    static SimplePart[] getCyclicComponents(Molecule m, int[] atomIndexMap, boolean onlyMancude) {
        int[][] rings = m.getSSSR();
        SimplePart[] res = new SimplePart[rings.length];
        for (int r = 0; r < rings.length; r++) {
            int[] ring = rings[r];
            Molecule part = new Molecule();
            int[] map = new int[ring.length];
            int saturated = 0;
            for (int k = 0; k < ring.length; k++) {
                MolAtom a = m.getAtom(ring[k]);
                // Atom k of the part is ring atom ring[k]; map[k] carries its index in the whole
                // structure over into the part.
                part.add(a.clone());
                map[k] = atomIndexMap[ring[k]];
                saturated += SimplePart.hasMultipleBond(a) ? 0 : 1;
            }
            for (int k = 0; k < ring.length; k++) {
                // This relies on each SSSR ring listing its atoms in ring order. The modulo closes
                // the ring from the last atom back to the first.
                MolBond b = m.getAtom(ring[k]).getBondTo(m.getAtom(ring[(k + 1) % ring.length]));
                part.add(b.cloneBond(part.getAtom(k), part.getAtom((k + 1) % ring.length)));
            }
            // An even ring can be unsaturated throughout, but an odd ring needs one atom without a
            // multiple bond. For example, in pyrrole's 5 ring atoms only N-H is saturated, and 1 =
            // 5 % 2.
            if (onlyMancude && saturated > (ring.length % 2)) {
                return null;
            }
            res[r] = MonocyclicPart.create(part, map);
            // One ring with no known name makes the whole system unnamed.
            if (res[r] == null) {
                return null;
            }
        }
        return res;
    }
}
