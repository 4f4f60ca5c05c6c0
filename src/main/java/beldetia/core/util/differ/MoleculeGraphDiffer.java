package beldetia.core.util.differ;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Objects;

/**
 * Compares molecule graphs: atom and bond counts, the atoms and bonds index by index (with the
 * atom and bond differs of the {@link StructureDiffer}), dimension, parities, double bond stereo,
 * ligand order, link nodes and, for molecules, name, properties and document settings. Each
 * aspect can be left out with its {@code ignore...} switch.
 */
public class MoleculeGraphDiffer {

    /**
     * A true flag means the aspect is skipped. All flags start false.
     */
    private boolean atomCount;
    private boolean atoms;
    private boolean bondCount;
    private boolean bondDirection;
    private boolean bonds;
    private boolean dimension;
    private boolean document;
    private boolean doubleBondStereo;
    private boolean ligandOrder;
    private boolean linkNode;
    private boolean name;
    private boolean parity;
    private boolean properties;

    public void ignoreAtomCount(boolean b) {
        atomCount = b;
    }

    public void ignoreAtoms(boolean b) {
        atoms = b;
    }

    public void ignoreBondCount(boolean b) {
        bondCount = b;
    }

    /** When set, a bond equals a bond between the same atoms in the other direction. */
    public void ignoreBondDirection(boolean b) {
        bondDirection = b;
    }

    public void ignoreBonds(boolean b) {
        bonds = b;
    }

    public void ignoreDimension(boolean b) {
        dimension = b;
    }

    /** Switches off the comparison of the documents the molecules belong to. */
    public void ignoreDocument(boolean b) {
        document = b;
    }

    public void ignoreDoubleBondStereo(boolean b) {
        doubleBondStereo = b;
    }

    /** Switches off the order of the ligands of each atom. */
    public void ignoreLigandOrder(boolean b) {
        ligandOrder = b;
    }

    public void ignoreLinkNode(boolean b) {
        linkNode = b;
    }

    public void ignoreName(boolean b) {
        name = b;
    }

    public void ignoreParity(boolean b) {
        parity = b;
    }

    public void ignoreProperties(boolean b) {
        properties = b;
    }

    /** @return true if the graphs are equal in the compared aspects */
    public boolean isEqual(MoleculeGraph g1, MoleculeGraph g2, StructureDiffer context) {
        // The graph is checked first. Subclasses add molecule data by overriding
        // isMoleculeDataEqual.
        return isGraphEqual(g1, g2, context) && isMoleculeDataEqual(g1, g2, context);
    }

    /** Compares the atoms, bonds and stereo of the graphs. */
    protected boolean isGraphEqual(MoleculeGraph g1, MoleculeGraph g2, StructureDiffer context) {
        int n = g1.getAtomCount();
        if (!atomCount && n != g2.getAtomCount() || !bondCount && g1.getBondCount() != g2.getBondCount()
                || !dimension && g1.getDim() != g2.getDim()) {
            return false;
        }
        // Index-by-index checks need equal atom counts. With atomCount ignored and the counts
        // different, atom comparison still fails, and the parity, ligand and link-node checks are
        // skipped.
        boolean sameAtoms = n == g2.getAtomCount();
        if (!atoms) {
            if (!sameAtoms) {
                return false;
            }
            // Atoms are paired by index only. The same structure with renumbered atoms differs.
            for (int i = 0; i < n; i++) {
                if (!context.getAtomDiffer().isEqual(g1.getAtom(i), g2.getAtom(i))) {
                    return false;
                }
            }
        }
        if (!bonds) {
            // Bond comparison fails on different bond counts, even when bondCount is ignored.
            if (g1.getBondCount() != g2.getBondCount()) {
                return false;
            }
            for (int i = 0; i < g1.getBondCount(); i++) {
                if (!isBondEqual(g1, g1.getBond(i), g2, g2.getBond(i), context)) {
                    return false;
                }
            }
        }
        if (sameAtoms) {
            for (int i = 0; i < n; i++) {
                MolAtom a1 = g1.getAtom(i);
                MolAtom a2 = g2.getAtom(i);
                if (!parity && g1.getParity(i) != g2.getParity(i)
                        || !ligandOrder && !sameLigands(g1, a1, g2, a2)
                        || !linkNode && !sameLinkNode(a1, a2)) {
                    return false;
                }
            }
        }
        if (!doubleBondStereo && g1 instanceof Molecule && g2 instanceof Molecule
                && g1.getBondCount() == g2.getBondCount()) {
            for (int i = 0; i < g1.getBondCount(); i++) {
                MolBond b1 = g1.getBond(i);
                // Only type-2 (double) bonds of molecules are checked, and only when the bond
                // counts match. Each is compared with the bond at the same index in the other
                // molecule.
                if (b1.getType() == 2 && ((Molecule) g1).getStereo2(b1) != ((Molecule) g2).getStereo2(g2.getBond(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isBondEqual(MoleculeGraph g1, MolBond b1, MoleculeGraph g2, MolBond b2, StructureDiffer context) {
        // Bond ends are compared by atom index in each bond's own graph. With bondDirection set,
        // bond 0-3 also matches bond 3-0, but the bond differ still judges wedges from each bond's
        // first atom.
        int x1 = g1.indexOf(b1.getAtom1());
        int y1 = g1.indexOf(b1.getAtom2());
        int x2 = g2.indexOf(b2.getAtom1());
        int y2 = g2.indexOf(b2.getAtom2());
        boolean ends = x1 == x2 && y1 == y2 || bondDirection && x1 == y2 && y1 == x2;
        return ends && context.getBondDiffer().isEqual(b1, b2);
    }

    private static boolean sameLigands(MoleculeGraph g1, MolAtom a1, MoleculeGraph g2, MolAtom a2) {
        if (a1.getLigandCount() != a2.getLigandCount()) {
            return false;
        }
        for (int k = 0; k < a1.getLigandCount(); k++) {
            // Ligands are compared in order, so the same neighbours listed in another order
            // differ.
            if (g1.indexOf(a1.getLigand(k)) != g2.indexOf(a2.getLigand(k))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameLinkNode(MolAtom a1, MolAtom a2) {
        if (a1.isLinkNode() != a2.isLinkNode()) {
            return false;
        }
        // Repetitions and outer atoms are compared only when both atoms are link nodes.
        return !a1.isLinkNode() || a1.getMinRepetitions() == a2.getMinRepetitions()
                && a1.getMaxRepetitions() == a2.getMaxRepetitions()
                && a1.getLinkNodeOuterAtom(0) == a2.getLinkNodeOuterAtom(0)
                && a1.getLinkNodeOuterAtom(1) == a2.getLinkNodeOuterAtom(1);
    }

    /** Compares what a molecule holds beyond its graph: name, properties and document. */
    protected boolean isMoleculeDataEqual(MoleculeGraph g1, MoleculeGraph g2, StructureDiffer context) {
        if (!document) {
            MDocument d1 = g1.getDocument();
            MDocument d2 = g2.getDocument();
            // A document on one side only gives false. Two null documents are equal.
            if ((d1 == null) != (d2 == null) || d1 != null && !context.getDocumentDiffer().isEqual(d1, d2)) {
                return false;
            }
        }
        if (!(g1 instanceof Molecule) || !(g2 instanceof Molecule)) {
            return true;
        }
        Molecule m1 = (Molecule) g1;
        Molecule m2 = (Molecule) g2;
        if (!name && !Objects.equals(m1.getName(), m2.getName())) {
            return false;
        }
        if (!properties) {
            // Keys are taken from the first molecule, and each value is looked up by key in the
            // second.
            if (m1.getPropertyCount() != m2.getPropertyCount()) {
                return false;
            }
            for (int i = 0; i < m1.getPropertyCount(); i++) {
                String key = m1.getPropertyKey(i);
                if (!Objects.equals(m1.getProperty(key), m2.getProperty(key))) {
                    return false;
                }
            }
        }
        return true;
    }
}
