package beldetia.marvin.sketch.util.tool;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the editor tools on molecules and selections.
 */
public class MoleculeRelatedUtilities {

    /** A new, empty selection document for the editor of {@code doc}. */
    public static MSelectionDocument createSelectionDoc(MDocument doc) {
        return new MSelectionDocument(new SelectionMolecule());
    }

    /** A new, empty selection graph to collect a fragment of {@code mol} in. */
    public static MoleculeGraph createSelectionMol(Molecule mol) {
        return new SelectionMolecule();
    }

    /**
     * Adds the atom to the selection graph and marks it selected, together with its bonds to atoms
     * already in the selection.
     */
    public static void selectAtom(MolAtom atom, MoleculeGraph sel) {
        // The atom is marked selected even if it was already in the graph; the contains checks
        // keep atoms and bonds from being added twice.
        atom.setSelected(true);
        if (!sel.contains(atom)) {
            sel.add(atom);
        }
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            // Only bonds whose other atom is already selected are added, so no selected bond has a
            // loose end. Selecting that other atom later adds the bond from its side.
            if (sel.contains(b.getOtherAtom(atom)) && !sel.contains(b)) {
                sel.add(b);
            }
        }
    }

    /** Whether anything (an atom, a bond or a graphical object) of the document is selected. */
    public static boolean hasSelection(MDocument doc) {
        if (doc == null) {
            return false;
        }
        if (doc instanceof MSelectionDocument) {
            return !doc.getMainMoleculeGraph().isEmpty() || doc.getObjectCount() > 1;
        }
        MoleculeGraph g = doc.getMainMoleculeGraph();
        if (g != null) {
            MoleculeGraph u = g.getGraphUnion();
            for (int i = 0; i < u.getAtomCount(); i++) {
                if (u.getAtom(i).isSelected()) {
                    return true;
                }
            }
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            // Chemical structure objects are skipped here; their selection is that of their atoms,
            // checked above.
            if (!(o instanceof MChemicalStruct) && o.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selected atoms that are bonded to an atom outside the selection: the atoms joining the
     * selected part to the rest of the structure.
     */
    public static List<MolAtom> getStructureJoinAtoms(MDocument selDoc) {
        List<MolAtom> result = new ArrayList<MolAtom>();
        MoleculeGraph sel = selDoc.getMainMoleculeGraph();
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                if (!sel.contains(a.getLigand(j))) {
                    result.add(a);
                    // Each atom is listed once, however many outside neighbours it has.
                    break;
                }
            }
        }
        return result;
    }

    /** The number of selected points: atoms and the points of selected graphical objects. */
    public static int getSelectedPointCount(MDocument selDoc) {
        // Each selected atom counts as one point.
        int n = selDoc.getMainMoleculeGraph().getAtomCount();
        for (int i = 0; i < selDoc.getObjectCount(); i++) {
            MObject o = selDoc.getObject(i);
            if (!(o instanceof MChemicalStruct)) {
                n += o.getPointCount();
            }
        }
        return n;
    }

    /** A bond from a selected atom to an atom outside the selection, or null. */
    public static MolBond findOneOutGoingBond(MoleculeGraph sel) {
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                // Returns the first such bond in atom order, then bond order.
                if (!sel.contains(a.getLigand(j))) {
                    return a.getBond(j);
                }
            }
        }
        return null;
    }

    /**
     * The S-group highlighted together with a pointed atom: the abbreviation whose label the atom
     * is, or the multicenter group of a multicenter atom; null otherwise.
     */
    public static Sgroup getExtraSgroup(MolAtom atom, Molecule mol) {
        if (atom instanceof SgroupAtom) {
            return ((SgroupAtom) atom).getSgroup();
        }
        // Only multicenter atoms are looked up, and only when a molecule is given.
        if (mol != null && atom.getAtno() == MolAtom.MULTICENTER) {
            return mol.findSgroupOf(atom);
        }
        return null;
    }

    /** Whether a new bond may start from the atom. */
    public static boolean isBranchable(MolAtom atom) {
        // Multicenter atoms never take new bonds. An S-group atom takes one only while its group
        // has a free attachment point.
        if (atom.getAtno() == MolAtom.MULTICENTER) {
            return false;
        }
        if (atom instanceof SgroupAtom) {
            return ((SgroupAtom) atom).getSgroup().getFreeAttachmentPointCount() > 0;
        }
        return true;
    }

    /**
     * Whether the atom's valence leaves room for one more single bond: the sum of its bond orders
     * and explicit hydrogens stays below the largest usual valence of its element.
     */
    public static boolean canHaveMoreBonds(MolAtom atom) {
        int used = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            int t = atom.getBond(i).getType();
            // Types 1 to 3 count as their order; every other type counts as 1. E.g. a carbon with
            // one double and one single bond uses 3 of its 4.
            used += t >= 1 && t <= 3 ? t : t == 4 ? 1 : 1;
        }
        // A strict comparison, so true means at least one unit is still left.
        return used < maxValence(atom);
    }

    private static int maxValence(MolAtom a) {
        int charge = a.getCharge();
        switch (a.getAtno()) {
            case 1:
            case 9:
                return 1;
            case 17:
            case 35:
            case 53:
                return charge == 0 ? 1 : 2;
            case 5:
                return charge < 0 ? 4 : 3;
            case 6:
                return 4;
            case 7:
                return charge > 0 ? 4 : charge < 0 ? 2 : 3;
            case 8:
                return charge > 0 ? 3 : charge < 0 ? 1 : 2;
            case 15:
                return 5;
            case 16:
                return 6;
            default:
                return 8;
        }
    }

    /** The smallest atom map number not used in the molecule. */
    public static int findFreeAtomMap(Molecule mol) {
        MoleculeGraph u = mol.getGraphUnion();
        java.util.Set<Integer> used = new java.util.HashSet<Integer>();
        for (int i = 0; i < u.getAtomCount(); i++) {
            used.add(u.getAtom(i).getAtomMap());
        }
        // The search starts at 1, so 0 is never returned. E.g. maps {0, 1, 2, 4} give 3.
        int m = 1;
        while (used.contains(m)) {
            m++;
        }
        return m;
    }

    /** Moves the molecule so that its center goes to {@code p}. */
    public static void moveTo(DPoint3 p, Molecule mol) {
        mol.moveTo(p);
    }

    /** A clone of the molecule with its document objects. */
    public static Molecule cloneMol(Molecule mol) {
        return mol.cloneMolecule();
    }

    /**
     * Puts {@code second} at distance {@code l} from {@code first} in the direction {@code arc}
     * (radians) measured in view coordinates.
     */
    public static void regularize(MolAtom first, MolAtom second, double l, double arc,
            MolPainterTransformations t) {
        // The step is made in view coordinates, so l and arc are a screen distance and angle. The
        // point is then mapped back to model coordinates. The copy keeps first from moving.
        DPoint3 p = new DPoint3(first.getLocation());
        t.getViewTransform().transform(p);
        p.x += l * Math.cos(arc);
        p.y += l * Math.sin(arc);
        CTransform3D inv = t.getInvViewTransform();
        inv.transform(p);
        second.setLocation(p);
    }
    /** Whether the document holds "no structure" markers. */
    public static boolean containsNoStructureElement(MDocument doc) {
        return NoStructure.hasNoStructureInDocument(doc);
    }

    /** Whether the molecule has a pseudo atom (a labelled node without element). */
    public static boolean hasPseudoAtom(Molecule mol) {
        return mol != null && findAtom(mol.getGraphUnion(), false, true) != null;
    }

    /** Whether the molecule has an atom shown with an alias text. */
    public static boolean hasAliasAtom(Molecule mol) {
        return mol != null && findAtom(mol.getGraphUnion(), false, false) != null;
    }

    /** Whether a selected atom of the document is a pseudo atom. */
    public static boolean hasPseudoAtomSelection(MDocument doc) {
        Molecule mol = doc.getPrimaryMolecule();
        return mol != null && findAtom(mol.getGraphUnion(), true, true) != null;
    }

    /** Whether a selected atom of the document has an alias. */
    public static boolean hasAliasAtomSelection(MDocument doc) {
        Molecule mol = doc.getPrimaryMolecule();
        return mol != null && findAtom(mol.getGraphUnion(), true, false) != null;
    }

    /** Whether the document has an analysis box. */
    public static boolean hasAnalysisBox(MDocument doc) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            if (doc.getObject(i) instanceof MAnalysisBox) {
                return true;
            }
        }
        return false;
    }

    /** Whether selected atoms lie in more than one fragment of the structure. */
    public static boolean hasMultipleSelection(MDocument doc) {
        int n = 0;
        for (SelectionMolecule frag : fragments(doc)) {
            // Stops at the second fragment that has a selected atom.
            if (countSelected(frag) > 0 && ++n > 1) {
                return true;
            }
        }
        return false;
    }

    /** Whether a fragment of the structure is only partly selected. */
    public static boolean hasPartialSelection(MDocument doc) {
        for (SelectionMolecule frag : fragments(doc)) {
            int k = countSelected(frag);
            // Partial means some but not all atoms of one fragment are selected; fully selected
            // and unselected fragments do not count.
            if (k > 0 && k < frag.getAtomCount()) {
                return true;
            }
        }
        return false;
    }

    /** Whether a selected "no structure" marker is in the document. */
    public static boolean hasNoStructureSelection(MDocument doc) {
        for (NoStructure n : NoStructure.getAllFromDocument(doc)) {
            if (n.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private static SelectionMolecule[] fragments(MDocument doc) {
        Molecule mol = doc.getPrimaryMolecule();
        if (mol == null) {
            // Without a primary molecule there are no fragments, so the selection checks using
            // this answer false.
            return new SelectionMolecule[0];
        }
        return mol.getGraphUnion().findFrags(SelectionMolecule.class);
    }

    private static int countSelected(MoleculeGraph g) {
        int k = 0;
        for (int i = 0; i < g.getAtomCount(); i++) {
            if (g.getAtom(i).isSelected()) {
                k++;
            }
        }
        return k;
    }

    /** The first (selected, if asked) pseudo atom or alias atom of the graph, or null. */
    private static MolAtom findAtom(MoleculeGraph g, boolean selectedOnly, boolean pseudo) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            if (selectedOnly && !a.isSelected()) {
                continue;
            }
            String alias = a.getAliasstr();
            // The pseudo flag picks the test: a pseudo atom, or else an alias of at least one
            // character.
            if (pseudo ? a.isPseudo() : (alias != null && alias.length() > 0)) {
                return a;
            }
        }
        return null;
    }
}
