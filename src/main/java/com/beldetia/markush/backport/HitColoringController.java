/*
 * Records which R-groups of the model contain highlighted atoms and which fragments the checker
 * flagged, and turns both into colors for tree nodes and fragment rows. markHit runs a Markush
 * substructure search against the model's molecule, colors each hit, puts hit R-group atoms and
 * their bonds into set 1, records the hit groups, then gives the molecule back to GuiFragmentModel
 * and fires HitColoringChangedEvent; clearHit strips the colors along the same path. As a listener
 * it rescans the molecule on MarkushChangedEvent and HitColoringChangedEvent, attaching a document
 * with the blue set-1 style when the molecule has none. The error map is supplied from outside
 * through setErrorMap by GuiFragmentModel.checkCompleted.
 */
package com.beldetia.markush.backport;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;

import com.beldetia.search.util.rgmol.RgMolPart;
import com.beldetia.search.util.rgmol.RgMolPartIterator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class HitColoringController implements FragmentModelListener {
    private static final Color ERROR_BG_COLOR = new Color(255, 208, 208); // subtle red color
    /**
     * Ids of parts with at least one atom in a positive set; the scaffold is stored as -1.
     */
    private final Set<Integer> hitRgroupIds = new HashSet<Integer>();
    /**
     * Maps an R-group id to its flagged fragment indexes; it starts empty and is only replaced as
     * a whole.
     */
    private Map<Integer, Set<Integer>> errorMap = Collections.emptyMap();
    private final GuiFragmentModel fragModel;

    public HitColoringController(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
    }

    /**
     * Creates a {@link MDocument} from the given molecule such that the same {@link MDocument} is attached to the
     * molecule and can be retrieved by the molecule. Ensures that the hit atoms and bonds are set blue.
     */
    public static MDocument createDocumentFor(Molecule molecule) {
        MDocument doc = new MDocument(molecule);
        updateDocument(doc);
        return doc;
    }

    /**
     * Sets blue coloring and bond thickness for the hit set (set 1) of the given document.
     */
    private static void updateDocument(MDocument doc) {
        doc.setAtomSetRGB(1, Color.BLUE.getRGB());
        doc.setBondSetRGB(1, Color.BLUE.getRGB());
        doc.setBondSetThickness(1, 0.09);
    }

    /**
     * Errors take precedence over hits, and hits over the neutral border.
     */
    public void colorTreeNode(MarkushTreeNode node) {
        Integer rGroupId = node.getRGroupId();
        if (errorMap.containsKey(rGroupId)) {
            node.setDefaultBorderColor(MarkushTreeNode.ERROR_BORDER_COLOR);
        } else if (hitRgroupIds.contains(rGroupId)) {
            node.setDefaultBorderColor(MarkushTreeNode.HIT_BORDER_COLOR);
        } else {
            node.setDefaultBorderColor(MarkushTreeNode.NEUTRAL_BORDER_COLOR);
        }
    }

    /**
     * Returns one color per fragment index; with 3 fragments and errors {1}, the result is [BLACK,
     * ERROR_BG_COLOR, BLACK].
     */
    public List<Color> getColorIndexes(int rGroupId) {
        final List<Color> result = new ArrayList<Color>();
        final Set<Integer> errorIndexes;
        if (errorMap.containsKey(rGroupId)) {
            errorIndexes = errorMap.get(rGroupId);
        } else {
            errorIndexes = Collections.emptySet();
        }
        int size = fragModel.getFragmentCount(rGroupId);
        for (int i = 0; i < size; i++) {
            if (errorIndexes.contains(i)) {
                result.add(ERROR_BG_COLOR);
            } else {
                result.add(Color.BLACK);
            }
        }
        return result;
    }

    /**
     * A molecule without a document only gets one attached with the hit style, and the scan
     * returns without collecting, so hitRgroupIds keeps its earlier contents.
     */
    private void scanMolecule(Molecule molecule) {
        if (molecule.getDocument() == null) {
            createDocumentFor(molecule);
            return;
        }
        // The cast holds for the calls made from modelChanged, which pass the RgMolecule returned
        // by getMarkushMolecule.
        collectHits((RgMolecule) molecule);
    }

    private void collectHits(RgMolecule markush) {
        hitRgroupIds.clear();
        RgMolPartIterator it = new RgMolPartIterator(markush);
        while (it.hasNext()) {
            RgMolPart part = it.next();
            if (containsHitAtom(part.getMol())) {
                // The root part is recorded as -1, the same id GuiFragmentModel uses for the
                // scaffold.
                int rgId = part.isRoot() ? -1 : part.getRgroupId();
                hitRgroupIds.add(rgId);
            }
        }
    }

    private boolean containsHitAtom(Molecule mol) {
        for (MolAtom atom : mol.getAtomArray()) {
            // Any positive set sequence counts as a hit, not only set 1.
            if (atom.getSetSeq() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void modelChanged(FragmentModelEvent e) {
        // Other event types are ignored, because only these two can change the molecule or its
        // coloring.
        if (e instanceof MarkushChangedEvent || e instanceof HitColoringChangedEvent) {
            GuiFragmentModel model = e.getSource();
            RgMolecule markushMolecule = model.getMarkushMolecule();
            scanMolecule(markushMolecule);
        }
    }

    public void setErrorMap(Map<Integer, Set<Integer>> errorMap) {
        this.errorMap = errorMap;
    }

    public void clearHit() {
        RgMolecule markush = fragModel.getMarkushMolecule();
        MDocument doc = markush.getDocument();
        // Without a document one is created first, so colors are always removed through a
        // document.
        if (doc != null) {
            doc.removeColorsFromMolecules();
        } else {
            doc = createDocumentFor(markush);
            doc.removeColorsFromMolecules();
        }

        hitRgroupIds.clear();
        // The recolored molecule goes back into the wrapped model, and the event then makes
        // listeners rescan and repaint.
        fragModel.rebuildModel(markush);
        fragModel.fireChangedEvent(new HitColoringChangedEvent(fragModel));
    }

    public void markHit(Molecule substructure) throws SearchException {
        MolSearch search = createSearcher();
        RgMolecule markush = fragModel.getMarkushMolecule();
        search.setTarget(markush);
        search.setQuery(substructure);
        SearchHit[] hits = search.findAllHits();
        // No hits means any previous coloring is cleared rather than kept.
        if (hits == null) {
            clearHit();
            fragModel.fireChangedEvent(new HitColoringChangedEvent(fragModel));
            return;
        }

        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.setColoringEnabled(true);

        for (SearchHit hit : hits) {
            // colorHit's return value replaces markush, so each later hit is colored on the
            // molecule produced by the previous one.
            markush = (RgMolecule) HitDisplayUtil.colorHit(substructure, markush, hit.getSingleHit(), options);
            processHit(markush, hit);
        }

        // Bonds and attachment atoms are completed after all hits, and the hit groups are
        // collected before the model is rebuilt.
        fixHitColoring(markush);
        collectHits(markush);
        fragModel.rebuildModel(markush);
        fragModel.fireChangedEvent(new HitColoringChangedEvent(fragModel));
    }

    public static MolSearch createSearcher() {
        MolSearch searcher = new StandardizedMolSearch();
        // Every call returns a fresh searcher with Markush search enabled and homology broad
        // translation set to ALL.
        MolSearchOptions molSearchOptions = new MolSearchOptions(4);
        molSearchOptions.setMarkushEnabled(true);
        molSearchOptions.setUndefinedRAtom(1);
        molSearchOptions.setHomologyBroadTranslation(HomologyTranslationOption.ALL);
        searcher.setSearchOptions(molSearchOptions);
        return searcher;
    }

    /**
     * Sets the set sequence of every hit atom with atomic number 134 to 1.
     */
    private void processHit(RgMolecule markush, SearchHit hit) {
        // The group hit arrays hold atom indexes into the markush; only R-group atoms among them
        // are put into set 1.
        for (int[] groupHit : hit.getGroupHit()) {
            for (int i : groupHit) {
                MolAtom atom = markush.getAtom(i);
                if (atom.getAtno() == MolAtom.RGROUP) {
                    atom.setSetSeq(1);
                }
            }
        }
    }

    /**
     * A bond joins set 1 when both its atoms are in it, and an R-group attachment atom bonded to a
     * set-1 atom joins it together with that bond. Example: a bond from a set-1 atom to an
     * attachment atom puts both the attachment atom and the bond into set 1.
     */
    private void fixHitColoring(RgMolecule markush) {
        MolBond[] bondArray = markush.getBondArray();
        for (MolBond bond : bondArray) {
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if (atom1.getSetSeq() == 1 && atom2.getSetSeq() == 1) {
                bond.setSetSeq(1);
            } else if (atom1.getAtno() == MolAtom.RGROUP_ATTACHMENT && atom2.getSetSeq() == 1) {
                atom1.setSetSeq(1);
                bond.setSetSeq(1);
            } else if (atom2.getAtno() == MolAtom.RGROUP_ATTACHMENT && atom1.getSetSeq() == 1) {
                atom2.setSetSeq(1);
                bond.setSetSeq(1);
            }
        }
    }
}
