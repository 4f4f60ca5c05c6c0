package beldetia.marvin;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Tells what kind of piece a structure is when the editor draws with it: a lone atom, a bond, a
 * chain or an S-group template.
 */
public class MoleculeDrawingUtil {

    /** @return true for a single atom without bonds */
    public static boolean isAtom(MoleculeGraph g) {
        return g != null && g.getAtomCount() == 1 && g.getBondCount() == 0;
    }

    /** @return true for two atoms joined by one bond */
    public static boolean isBond(MoleculeGraph g) {
        return g != null && g.getAtomCount() == 2 && g.getBondCount() == 1;
    }

    /** @return true for an unbranched open chain of at least three atoms */
    public static boolean isChain(MoleculeGraph g) {
        // Two atoms are a bond (isBond), so a chain needs at least three. isChainInHand accepts
        // two, because the chain tool starts from one bond.
        return g != null && g.getAtomCount() >= 3 && isPath(g);
    }

    /**
     * @return true for the chain the chain tool holds while drawing: an unbranched open chain of
     *         single bonds, from its first bond on
     */
    public static boolean isChainInHand(Molecule m) {
        if (m == null || m.getAtomCount() < 2 || !isPath(m)) {
            return false;
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.getBond(i).getType() != MolBond.SINGLE) {
                return false;
            }
        }
        return true;
    }

    /** @return true for a template holding exactly one S-group, with at least one atom in it */
    public static boolean isSgroup(Molecule m) {
        return m != null && m.getSgroupCount() == 1 && m.getSgroup(0).getAtomCount() > 0;
    }

    /** @return true if the graph is connected, acyclic and no atom has more than two bonds */
    private static boolean isPath(MoleculeGraph g) {
        int n = g.getAtomCount();
        // A graph with n atoms needs exactly n - 1 bonds to be a tree. An empty graph fails here,
        // since 0 is not -1.
        if (g.getBondCount() != n - 1) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            // Together with the tree shape, no atom with more than two bonds means no branch.
            if (a.getBondCount() > 2) {
                return false;
            }
        }
        // The count alone does not rule out a ring. For example, a three-membered ring plus a lone
        // atom has 4 atoms and 3 bonds, all with at most two bonds, but two fragments.
        return g.getFragCount(0) == 1;
    }
}
