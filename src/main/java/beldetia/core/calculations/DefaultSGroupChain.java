package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the chains of superatom (residue) S-groups of a molecule: an S-group follows another
 * when the bond at the other's attachment point 2 is bound to its attachment point 1.
 */
public class DefaultSGroupChain {

    private DefaultSGroupChain() {
    }

    /**
     * Returns the chains of the molecule's superatom S-groups that take part in a 2→1 link (each
     * S-group in at most one chain), never null; empty if there are none.
     */
    public static List<SGroupChain> getChainsOfMolecule(Molecule mol) {
        List<SuperatomSgroup> sgroups = new ArrayList<>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof SuperatomSgroup) {
                sgroups.add((SuperatomSgroup) sg);
            }
        }
        Map<SuperatomSgroup, SuperatomSgroup> next = new IdentityHashMap<>();
        Map<SuperatomSgroup, MolBond> nextBond = new IdentityHashMap<>();
        // Once an S-group has a predecessor it is skipped as a follower. Each S-group therefore
        // has at most one predecessor and one successor, and the links form simple paths and
        // cycles.
        Set<SuperatomSgroup> hasPrev = new HashSet<>();
        for (SuperatomSgroup sg : sgroups) {
            AttachmentPoint ap = sg.getAttachmentPoint(2);
            MolBond b = ap != null ? ap.getBond() : null;
            if (b == null) {
                continue;
            }
            for (SuperatomSgroup other : sgroups) {
                if (other == sg || hasPrev.contains(other)) {
                    continue;
                }
                // The atom of the bond outside sg. The follower must contain that atom and hold
                // the same bond at attachment point 1.
                MolAtom end = sg.contains(b.getAtom1()) ? b.getAtom2() : b.getAtom1();
                AttachmentPoint oap = other.getAttachmentPoint(1);
                if (other.contains(end) && oap != null && oap.getBond() == b) {
                    next.put(sg, other);
                    nextBond.put(sg, b);
                    hasPrev.add(other);
                    // The first matching S-group in molecule order wins.
                    break;
                }
            }
        }
        List<SGroupChain> chains = new ArrayList<>();
        Set<SuperatomSgroup> done = new HashSet<>();
        // A chain starts at an S-group with a successor but no predecessor. Such chains get no
        // closing bond.
        for (SuperatomSgroup sg : sgroups) {
            if (!hasPrev.contains(sg) && next.containsKey(sg)) {
                chains.add(new SGroupChain(follow(sg, next, done), null));
            }
        }
        // Linked S-groups still unvisited can only lie on cycles. Each cycle starts at its first
        // S-group in molecule order and carries the bond from its last member back to the first.
        for (SuperatomSgroup sg : sgroups) {
            if (!done.contains(sg) && next.containsKey(sg)) {
                List<SuperatomSgroup> ring = follow(sg, next, done);
                chains.add(new SGroupChain(ring, nextBond.get(ring.get(ring.size() - 1))));
            }
        }
        return chains;
    }

    private static List<SuperatomSgroup> follow(SuperatomSgroup start,
            Map<SuperatomSgroup, SuperatomSgroup> next, Set<SuperatomSgroup> done) {
        List<SuperatomSgroup> chain = new ArrayList<>();
        // done.add fails on an S-group already visited. This ends a cycle and keeps an S-group out
        // of a second chain.
        for (SuperatomSgroup sg = start; sg != null && done.add(sg); sg = next.get(sg)) {
            chain.add(sg);
        }
        return chain;
    }

    /** Returns the chain of the list that holds the S-group, or null. */
    public static SGroupChain findChainOfSgroup(Sgroup sg, List<SGroupChain> chains) {
        for (SGroupChain c : chains) {
            if (c.containsSgroup(sg)) {
                return c;
            }
        }
        return null;
    }
}
