package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.DPoint3;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps S-group contents consistent with the selection they are made of and with their brackets.
 */
public class SgroupUpdate {

    /** Types whose content is always whole fragments (a component or mixture holds molecules). */
    public static boolean isSgroupToExtendToWholeFragments(SgroupType type) {
        return type == SgroupType.COMPONENT || type == SgroupType.MIXTURE
                || type == SgroupType.FORMULATION;
    }

    /**
     * Types whose content is a connected subgraph: all bonds among the selected atoms belong to
     * the group.
     */
    public static boolean isSgroupToExtendToSubgraph(SgroupType type) {
        return type == SgroupType.MULTIPLE || type == SgroupType.MONOMER
                || type == SgroupType.MER || type == SgroupType.COPOLYMER
                || type == SgroupType.COPOLYMER_ALT || type == SgroupType.COPOLYMER_RAN
                || type == SgroupType.COPOLYMER_BLK || type == SgroupType.CROSSLINK
                || type == SgroupType.MODIFICATION || type == SgroupType.GRAFT
                || type == SgroupType.GENERIC || type == SgroupType.ANY;
    }

    /** Extends the selection to the whole fragments of {@code mol} that it touches. */
    public static void extendSgroupSelectionToWholeFragments(MoleculeGraph selGraph,
            MSelectionDocument selection, Molecule mol) {
        // The seeds are copied first because selGraph grows inside the loop.
        List<MolAtom> seeds = new ArrayList<MolAtom>();
        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            seeds.add(selGraph.getAtom(i));
        }
        for (MolAtom a : seeds) {
            List<MolAtom> todo = new ArrayList<MolAtom>();
            todo.add(a);
            // This is a depth-first walk over bonds, and an atom already in the selection is
            // neither added again nor walked from again.
            while (!todo.isEmpty()) {
                MolAtom x = todo.remove(todo.size() - 1);
                for (int j = 0; j < x.getBondCount(); j++) {
                    MolAtom y = x.getLigand(j);
                    if (!selGraph.contains(y)) {
                        MoleculeRelatedUtilities.selectAtom(y, selGraph);
                        todo.add(y);
                    }
                }
            }
        }
        // Whole fragments also need their bonds, so all bonds among the new atoms are added as
        // well.
        extendSgroupSelectionToSubgraph(selGraph, selection, mol);
    }

    /** Adds every bond between selected atoms to the selection (the induced subgraph). */
    public static void extendSgroupSelectionToSubgraph(MoleculeGraph selGraph,
            MSelectionDocument selection, Molecule mol) {
        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom a = selGraph.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                // Only bonds with both ends selected are added, and each only once.
                if (selGraph.contains(a.getLigand(j)) && !selGraph.contains(a.getBond(j))) {
                    selGraph.add(a.getBond(j));
                }
            }
        }
    }

    /**
     * Makes a bracketed group hold the atoms of the molecule that lie inside its brackets: atoms
     * inside the box spanned by the bracket corners join it, its atoms outside leave it. Groups
     * without a pair of brackets are left alone.
     */
    public static void adjustSgroupContentToBrackets(Molecule mol, Sgroup sg) {
        // At least two brackets are needed to span a box.
        if (sg.getBracketCount() < 2) {
            return;
        }
        // The box is {minX, minY, maxX, maxY} over every bracket point, so brackets at x = 1 and x
        // = 4 spanning y = 0 to 2 give {1, 0, 4, 2}.
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MBracket b : sg.getBrackets()) {
            for (int i = 0; i < b.getPointCount(); i++) {
                DPoint3 p = b.getPoint(i).getLocation();
                box[0] = Math.min(box[0], p.x);
                box[1] = Math.min(box[1], p.y);
                box[2] = Math.max(box[2], p.x);
                box[3] = Math.max(box[3], p.y);
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // The bounds are strict, so an atom lying exactly on a box edge counts as outside.
            boolean inside = a.getX() > box[0] && a.getX() < box[2]
                    && a.getY() > box[1] && a.getY() < box[3];
            // Star atoms are never added or removed, whichever side of the box they are on.
            if (inside && !sg.contains(a) && a.getAtno() != MolAtom.STAR) {
                sg.add(a);
            } else if (!inside && sg.contains(a) && a.getAtno() != MolAtom.STAR) {
                sg.removeAtom(a);
            }
        }
    }
}
