package beldetia.calculations.cip;

import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.AxialStereoIUPACDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.TetrahedralStereoDescriptor;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of a hierarchical CIP digraph: an atom reached along one path from the root, a
 * duplicate atom (for a multiple bond or a ring closure) or an implicit hydrogen. Children are
 * made when first asked for.
 */
public class CIPObject {

    private final DigraphConstructor constructor;
    private final CIPObject parent;
    private final int index;
    private final int atno;
    private final boolean duplicate;
    private final int depth;
    /** For a duplicate: the depth of the node of the duplicated atom on the path. */
    private int duplicateOfDepth = -1;
    private final List<CIPObject> children = new ArrayList<>();
    private boolean expanded;

    CIPObject(DigraphConstructor constructor, CIPObject parent, int index, int atno, boolean duplicate, int depth) {
        this.constructor = constructor;
        this.parent = parent;
        this.index = index;
        this.atno = atno;
        this.duplicate = duplicate;
        this.depth = depth;
    }

    /** @return the atom index of the node; from the atom count up for hydrogens and phantoms */
    public int getIndex() {
        return index;
    }

    /** @return the node one step nearer the root, or null for the root */
    public CIPObject getParent() {
        return parent;
    }

    int getAtno() {
        return atno;
    }

    boolean isDuplicate() {
        return duplicate;
    }

    int getDepth() {
        return depth;
    }

    int getDuplicateOfDepth() {
        return duplicateOfDepth;
    }

    void setDuplicateOfDepth(int d) {
        duplicateOfDepth = d;
    }

    void addChild(CIPObject c) {
        children.add(c);
    }

    void setExpanded() {
        expanded = true;
    }

    /** @return the children of the node in the digraph */
    List<CIPObject> getChildren() {
        // The flag is set before expand is called, so a call back into getChildren on this node
        // while it expands adds no children twice.
        if (!expanded) {
            expanded = true;
            constructor.expand(this);
        }
        return Collections.unmodifiableList(children);
    }

    /** @return true if the atom is on the path from the root to this node (this node included) */
    boolean hasAncestor(int atom) {
        return depthOf(atom) >= 0;
    }

    /** @return the depth of the node of the atom on the path from the root, or -1 */
    int depthOf(int atom) {
        for (CIPObject n = this; n != null; n = n.parent) {
            // A duplicate node carries the index of the atom it copies, so it is skipped; only a
            // real node means the atom lies on the path.
            if (n.index == atom && !n.duplicate) {
                return n.depth;
            }
        }
        return -1;
    }

    private boolean isRealAtom() {
        // Hydrogens and phantoms take indices from the atom count up, so only indices below it
        // name atoms of the molecule.
        return !duplicate && index < constructor.getAtomCount();
    }

    /**
     * @return the stereo descriptor the recognizer found for the node's atom, or null for
     *         duplicates, hydrogens and atoms without stereo
     */
    public CIPStereoDescriptorIface getDescriptor() {
        return isRealAtom() ? constructor.getDescriptorOfAtom(index) : null;
    }

    /**
     * True if the node's atom is met on more than one path of the digraph, as atoms of a ring
     * that holds the root are; the labels of such a node must be taken within this digraph
     * (auxiliary descriptors), since its own label is the same on every path.
     */
    public boolean isSymmtericRingObject() {
        CIPObject root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        // Only the part of the digraph down to this node's depth is searched, so an atom met at
        // this depth on two branches counts twice.
        return isRealAtom() && countOccurrences(root, index, depth) > 1;
    }

    private static int countOccurrences(CIPObject n, int atom, int maxDepth) {
        int c = n.index == atom && !n.duplicate ? 1 : 0;
        if (n.depth < maxDepth) {
            // getChildren expands every node it reaches, so this call builds the digraph down to
            // maxDepth.
            for (CIPObject ch : n.getChildren()) {
                c += countOccurrences(ch, atom, maxDepth);
            }
        }
        return c;
    }

    /** @return the CIP label of the node's tetrahedral center in its own digraph */
    public CIPStereoDescriptorIface calculateTHDescriptor(MoleculeGraph mol, DigraphConstructor dc) {
        // A label already stored for the index is returned before begin, so no new calculation is
        // started for it.
        TetrahedralStereoIUPACDescriptor known = dc.getTetrahedral(index);
        if (known != null) {
            return known;
        }
        TetrahedralStereoDescriptor d = (TetrahedralStereoDescriptor) getDescriptor();
        // When begin refuses the index, the label is UNKNOWN without any ranking; finally makes
        // sure every begin that succeeded is paired with end, even if the calculation throws.
        if (!dc.begin(index)) {
            return new TetrahedralStereoIUPACDescriptor(TetrahedralStereoIUPACValue.UNKNOWN, d.getStereoActiveParts()[0]);
        }
        try {
            return CIPStereoCalculator.calculateTetrahedral(mol, d, dc);
        } finally {
            dc.end(index);
        }
    }

    /** @return the CIP label of the node's double bond in its own digraphs */
    public CIPStereoDescriptorIface calculateCTDescriptor(MoleculeGraph mol, DigraphConstructor dc) {
        CisTransStereoIUPACDescriptor known = dc.getCisTrans(index);
        if (known != null) {
            return known;
        }
        CisTransStereoDescriptor d = (CisTransStereoDescriptor) getDescriptor();
        StereoActivePart[] p = d.getStereoActiveParts();
        if (!dc.begin(index)) {
            return new CisTransStereoIUPACDescriptor(CisTransStereoIUPACValue.UNKNOWN, p[0], p[1]);
        }
        try {
            return CIPStereoCalculator.calculateCisTrans(mol, d, dc);
        } finally {
            dc.end(index);
        }
    }

    /** @return the CIP label of the node's stereo axis in its own digraphs */
    public CIPStereoDescriptorIface calculateAXDescriptor(MoleculeGraph mol, DigraphConstructor dc) {
        AxialStereoDescriptor d = (AxialStereoDescriptor) getDescriptor();
        StereoActivePart[] p = d.getStereoActiveParts();
        if (!dc.begin(index)) {
            return new AxialStereoIUPACDescriptor(AxialStereoIUPACValue.UNKNOWN, d.getCentralAtomIndex(), p[0], p[1]);
        }
        try {
            return CIPStereoCalculator.calculateAxial(mol, d, dc);
        } finally {
            dc.end(index);
        }
    }

    /**
     * The auxiliary label of the node's tetrahedral center within the current digraph: its
     * ligands are ranked as they appear here, the parent (towards the root) first and the
     * children after it in the order of the rules, and the recognized parity gives R/S (r/s if a
     * pseudo-asymmetric distinction was needed).
     */
    public TetrahedralStereoIUPACValue getAuxTH(CIPRules.CIPRulesCollection rules, DigraphConstructor dc) {
        TetrahedralStereoDescriptor d = (TetrahedralStereoDescriptor) getDescriptor();
        TetrahedralStereoValue v = d.getStereoValue();
        if (v == TetrahedralStereoValue.WIGGLY) {
            return TetrahedralStereoIUPACValue.WIGGLY;
        }
        // The root has no ligand towards the root to put first, so it gets no auxiliary label.
        if (v == TetrahedralStereoValue.UNKNOWN || parent == null) {
            return TetrahedralStereoIUPACValue.UNKNOWN;
        }
        List<CIPObject> ligands = new ArrayList<>();
        for (CIPObject c : getChildren()) {
            // Duplicate children are left out of the ligands that are ranked.
            if (!c.duplicate) {
                ligands.add(c);
            }
        }
        CIPRules r = new CIPRules();
        CIPRules.Ranking ranking = r.rank(ligands, dc, rules);
        // Ligands that cannot be told apart give no auxiliary label.
        if (ranking.tie) {
            return TetrahedralStereoIUPACValue.UNKNOWN;
        }
        int[] order = new int[ranking.nodes.size() + 1];
        order[0] = parent.index;
        for (int k = 0; k < ranking.nodes.size(); k++) {
            order[k + 1] = ranking.nodes.get(k).index;
        }
        // Hydrogen and phantom indices are dropped, so the inversion count runs over real atoms
        // only.
        int[] real = java.util.Arrays.stream(order).filter(i -> i < dc.getAtomCount()).toArray();
        // Example: parent 5 and ranked children 2, 7 give [5, 2, 7]; only the pair (5, 2) is out
        // of order, one inversion, so flip is true.
        boolean flip = CIPStereoCalculator.inversionCount(real, -1) % 2 == 1;
        boolean odd = v == TetrahedralStereoValue.ODD;
        // This is read after rank on the same CIPRules instance, so it reflects the ranking just
        // made.
        boolean upper = !r.isPseudoAsymmetric();
        // ODD with an even inversion count, or EVEN with an odd one, gives R or r; the other two
        // cases give S or s.
        if (odd ^ flip) {
            return upper ? TetrahedralStereoIUPACValue.R : TetrahedralStereoIUPACValue.r;
        }
        return upper ? TetrahedralStereoIUPACValue.S : TetrahedralStereoIUPACValue.s;
    }

    /** @return the label of the node's double bond, used where the auxiliary label is needed */
    public CisTransStereoIUPACValue getAuxCT(CIPRules.CIPRulesCollection rules) {
        return ((CisTransStereoIUPACDescriptor) calculateCTDescriptor(constructor.getMolecule(), constructor))
                .getStereoValue();
    }

    /** @return the label of the node's stereo axis, used where the auxiliary label is needed */
    public AxialStereoIUPACValue getAuxAX(CIPRules.CIPRulesCollection rules) {
        return ((AxialStereoIUPACDescriptor) calculateAXDescriptor(constructor.getMolecule(), constructor))
                .getStereoValue();
    }

    /** @return the value of the recognized descriptor type, for rule 3 */
    CIPType getDescriptorType() {
        CIPStereoDescriptorIface d = getDescriptor();
        // Nodes without a descriptor, such as duplicates and hydrogens, give null.
        return d == null ? null : d.getType();
    }
}
