package beldetia.enumeration.supergraph;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.HashSet;
import java.util.Set;

/**
 * The path rules of supergraph fingerprints: atoms of a path must be pairwise compatible, and an
 * aromatic bond is ambiguous if it lies in a ring with an R-atom, list or pseudo atom.
 */
final class SupergraphPathRules {

    private final Supergraph supergraph;
    private final Set<MolBond> ambiguous = new HashSet<>();

    SupergraphPathRules(Supergraph supergraph) {
        this.supergraph = supergraph;
        for (int[] ring : supergraph.getSSSR()) {
            boolean markush = false;
            for (int a : ring) {
                int z = supergraph.getAtom(a).getAtno();
                // Same Markush atom test as MarkushAromata, applied to the supergraph's own rings.
                markush |= z == MolAtom.RGROUP || z == MolAtom.LIST || z == MolAtom.NOTLIST || z == MolAtom.PSEUDO;
            }
            if (!markush) {
                continue;
            }
            for (int k = 0; k < ring.length; k++) {
                // Pairs consecutive ring atoms, and the last with the first. A missing bond is
                // skipped.
                MolBond b = supergraph.getAtom(ring[k]).getBondTo(supergraph.getAtom(ring[(k + 1) % ring.length]));
                if (b != null && b.getType() == MolBond.AROMATIC) {
                    ambiguous.add(b);
                }
            }
        }
    }

    boolean isCompatible(MolAtom next, MolAtom[] path, int count) {
        int n = supergraph.indexOf(next);
        // Only the first count path entries are tested, e.g. an atom of member "1:0" cannot extend
        // a path holding an atom of "1:1".
        for (int i = 0; i < count; i++) {
            if (!supergraph.isCompatible(n, supergraph.indexOf(path[i]))) {
                return false;
            }
        }
        return true;
    }

    boolean isAmbiguousAromaticBond(MolBond bond) {
        // A null bond is never ambiguous.
        return bond != null && ambiguous.contains(bond);
    }
}
