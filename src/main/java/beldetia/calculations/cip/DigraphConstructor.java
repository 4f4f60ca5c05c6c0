package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds the hierarchical digraphs of CIP ranking for one molecule and keeps the stereo
 * information the rules need: the stereo descriptors found by the recognizer (by atom) and the
 * CIP labels already calculated ({@link #setTetrahedral}, {@link #setCisTrans}), so that centers
 * met in the digraph of another center can be compared by their labels (rules 3 to 5).
 * <p>
 * Node indexes below the atom count are atom indexes; implicit hydrogens and the phantom atoms
 * that close duplicated branches get indexes from the atom count up.
 */
public class DigraphConstructor {

    private final MoleculeGraph molecule;
    private final BitSet doubleBonds;
    private final int atomCount;
    private final Map<Integer, CIPStereoDescriptorIface> descriptorOfAtom = new HashMap<>();
    private final Map<Integer, TetrahedralStereoIUPACDescriptor> tetrahedral = new HashMap<>();
    private final Map<Integer, CisTransStereoIUPACDescriptor> cisTrans = new HashMap<>();
    /** Atoms whose own label is being calculated, to stop mutual recursion. */
    private final Set<Integer> inProgress = new HashSet<>();
    private int nextPhantom;

    /**
     * @param mol the molecule, aromatic bonds perceived
     * @param descriptors the stereo descriptors the recognizer found
     * @param doubleBonds indexes of the bonds that are double in a Kekulé form of the molecule;
     *        aromatic bonds among them are duplicated as double bonds (rule 1a)
     */
    public DigraphConstructor(MoleculeGraph mol, Collection<CIPStereoDescriptorIface> descriptors, BitSet doubleBonds) {
        molecule = mol;
        this.doubleBonds = doubleBonds;
        atomCount = mol.getAtomCount();
        // Phantom indexes start at the atom count, so they never collide with atom indexes. The
        // counter keeps growing across every digraph built by this object.
        nextPhantom = atomCount;
        for (CIPStereoDescriptorIface d : descriptors) {
            for (StereoActivePart p : d.getStereoActiveParts()) {
                // A double bond's descriptor is registered under both of its active atoms. A later
                // descriptor on the same atom replaces an earlier one.
                descriptorOfAtom.put(p.getStereoActiveAtom(), d);
            }
        }
    }

    public MoleculeGraph getMolecule() {
        return molecule;
    }

    /**
     * Returns the root of the digraph of a stereo active part: the active atom with the part's
     * ligands as children, completed with implicit hydrogens for a tetrahedral center.
     */
    public CIPObject getRoot(StereoActivePart part) {
        int active = part.getStereoActiveAtom();
        // The root is at depth 0 and its ligands at depth 1. Depths feed rule 1b through the
        // duplicates.
        CIPObject root = new CIPObject(this, null, active, atno(active), false, 0);
        MolAtom a = molecule.getAtom(active);
        int[] ligands = part.getLigands();
        for (int l : ligands) {
            root.addChild(new CIPObject(this, root, l, atno(l), false, 1));
        }
        CIPStereoDescriptorIface d = descriptorOfAtom.get(active);
        if (d != null && d.getType() == CIPType.TETRAHEDRAL) {
            int h = Math.max(0, a.getImplicitHcount());
            // Hydrogens fill up to four ligands only. With 3 ligands and an implicit hydrogen
            // count of 2, one hydrogen is added.
            for (int k = 0; k < h && ligands.length + k < 4; k++) {
                root.addChild(new CIPObject(this, root, newPhantomIndex(), 1, false, 1));
            }
        }
        root.setExpanded();
        return root;
    }

    /** Adds the children of a node: the atom's other neighbours, duplicates and hydrogens. */
    void expand(CIPObject node) {
        int idx = node.getIndex();
        // Duplicates and hydrogens are leaves and get no children.
        if (node.isDuplicate() || idx >= atomCount) {
            return;
        }
        MolAtom a = molecule.getAtom(idx);
        CIPObject parent = node.getParent();
        // The root has no parent, and -1 matches no atom index.
        int parentIdx = parent == null ? -1 : parent.getIndex();
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            MolAtom o = b.getOtherAtom(a);
            int oi = molecule.indexOf(o);
            if (oi < 0) {
                continue;
            }
            int order = bondOrder(b);
            // For example, reaching O of C=O from C gives O one duplicate of C as its child.
            if (oi == parentIdx) {
                // the bond to the parent: only its extra multiplicity appears, as duplicates
                for (int m = 1; m < order; m++) {
                    node.addChild(duplicate(node, oi));
                }
                continue;
            }
            // A ring closure ends the branch here, which keeps the digraph finite.
            if (node.hasAncestor(oi)) {
                // ring closure: a duplicate of the atom already on the path
                node.addChild(duplicate(node, oi));
                continue;
            }
            node.addChild(new CIPObject(this, node, oi, o.getAtno(), false, node.getDepth() + 1));
            // An atom over a multiple bond gets order - 1 duplicates besides itself. A triple bond
            // gives the atom plus 2 duplicates.
            for (int m = 1; m < order; m++) {
                node.addChild(duplicate(node, oi));
            }
        }
        // A negative implicit hydrogen count adds nothing.
        for (int h = Math.max(0, a.getImplicitHcount()); h > 0; h--) {
            node.addChild(new CIPObject(this, node, newPhantomIndex(), 1, false, node.getDepth() + 1));
        }
    }

    private CIPObject duplicate(CIPObject parent, int atom) {
        CIPObject d = new CIPObject(this, parent, atom, atno(atom), true, parent.getDepth() + 1);
        // This records the depth of the duplicated atom on the path, which rule 1b compares.
        d.setDuplicateOfDepth(parent.depthOf(atom));
        return d;
    }

    private int bondOrder(MolBond b) {
        int t = b.getType();
        // Types 2 and 3 are taken as the bond order. Any other type counts as double only if the
        // bond is marked in the Kekulé bit set.
        if (t == 2 || t == 3) {
            return t;
        }
        int bi = molecule.indexOf(b);
        return bi >= 0 && doubleBonds.get(bi) ? 2 : 1;
    }

    private int atno(int idx) {
        return idx < atomCount ? molecule.getAtom(idx).getAtno() : 1;
    }

    private int newPhantomIndex() {
        return nextPhantom++;
    }

    int getAtomCount() {
        return atomCount;
    }

    /** @return the recognizer's descriptor of the atom, or null */
    CIPStereoDescriptorIface getDescriptorOfAtom(int atom) {
        return descriptorOfAtom.get(atom);
    }

    /** Records the calculated label of a tetrahedral center. */
    public void setTetrahedral(int atom, TetrahedralStereoIUPACDescriptor descriptor) {
        tetrahedral.put(atom, descriptor);
    }

    /** Records the calculated label of a double bond at one of its atoms. */
    public void setCisTrans(int atom, CisTransStereoIUPACDescriptor descriptor) {
        cisTrans.put(atom, descriptor);
    }

    TetrahedralStereoIUPACDescriptor getTetrahedral(int atom) {
        return tetrahedral.get(atom);
    }

    CisTransStereoIUPACDescriptor getCisTrans(int atom) {
        return cisTrans.get(atom);
    }

    /** Marks the start of the calculation of an atom's own label; false if already running. */
    boolean begin(int atom) {
        // Set.add returns false if the atom is already present, which reports the recursion. end()
        // must follow, or the atom stays blocked.
        return inProgress.add(atom);
    }

    void end(int atom) {
        inProgress.remove(atom);
    }
}
