/*
 * Fills an analysis box with the values of its terms, evaluated by a Chemical Terms evaluator on
 * the box's molecule or only on its selected part. updateContents first rewrites old term titles.
 * It then writes name terms into the box's text document as ASCII names and gathers all other
 * terms into one string, which becomes the box's text attribute. The nested InputMoleculeSupplier
 * works on a clone of the molecule and trims it to the selected atoms. setRelativePosition is
 * independent of the rest and only repositions auto-sized boxes.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

import beldetia.marvin.spi.jep.ChemicalTermsEvaluator;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;
import beldetia.struc.graphics.util.MTextDocumentUtil;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class MAnalysisBoxUpdater {

    private MAnalysisBox box;

    private final ChemicalTermsEvaluator cte;

    public MAnalysisBoxUpdater(MAnalysisBox box, ChemicalTermsEvaluator cte ) {
        this.box = box;
        this.cte = cte;
    }


    public void updateContents() {

        // Without an evaluator no term can be computed, so the box gets only a message.
        if (cte == null) {
            box.setText("Chemical Terms service can't be loaded.");
            return;
        }

        MTextDocument doc = box.getTextDocument();
        // Cleared first so that name text from an earlier update does not stay in the document.
        doc.setPlainText("");
        Molecule m = getMoleculeOrSelection();
        StringBuffer sb = new StringBuffer();
        List<MAnalysisBoxTerm> terms = box.getTerms();
        // After rewriting, name terms are the shared NAME and TRADITIONAL_NAME instances that the
        // checks below compare against.
        TermSource.rewriteTerms(terms);


        for(MAnalysisBoxTerm term: terms) {
            // Ascii String rendering for "Name:"
            if (term.equals(TermSource.NAME) || term.equals(TermSource.TRADITIONAL_NAME)) {
                handleAsciiNameTerm(term, m, doc);
                continue;
            }
            handleNormalTerm(term, m, sb);
        }
        // The text attribute is left unchanged when no term other than a name term was handled.
        if (sb.length() != 0) {
            box.setAttribute("text", sb.toString());
        }
    }

    private void handleAsciiNameTerm(MAnalysisBoxTerm term, Molecule m, MTextDocument doc) {
        String s = getTermValue(term, m);
        if (term.isNameShown()) {
            doc.append(term.getTitle(), null);
        }
        // The name is inserted using the box's cursor position.
        MTextDocumentUtil.addAsciiNameTerm(s, doc, box.getCursorPos());
        box.getTextDocument().append("\n", null);
    }

    private void handleNormalTerm(MAnalysisBoxTerm term, Molecule m, StringBuffer sb) {
        if (term.isNameShown()) {
            sb.append(term.getTitle());
        }
        String s = getTermValue(term, m);
        sb.append(s);
        sb.append("\n");
    }


    private String getTermValue(MAnalysisBoxTerm term, Molecule molecule) {
        try {
            // Any exception from evaluation or formatting becomes a fixed message, so one failing
            // term does not stop the remaining terms.
            String eval = cte.evaluate(term.getTerm(), molecule);
            return term.getFormatter().format(eval);
        } catch (Exception e) {
            return "Not available for this molecule.";
        }
    }



    private Molecule getMoleculeOrSelection() {
        Molecule m = box.getMolecule();
        // With no selected atom the box's own molecule is evaluated; otherwise a molecule built
        // from a clone of it is used.
        boolean selected = hasSelection(m);
        if (selected) {
           return createFromSelection(m);
        } else {
           return m;
        }
    }

    private Molecule createFromSelection(Molecule m) {
        InputMoleculeSupplier ims = new InputMoleculeSupplier(m);
        return ims.get();
    }

    private boolean hasSelection(Molecule m) {
        for (MolAtom ma: m.getAtomArray()) {
            if (ma.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public void setRelativePosition() {
        if (!box.isAutoSize()) {
            return;
        }

        Molecule molecule = box.getMolecule();
        DPoint3 molCenter = molecule.calcOutRectCenter();
        // Moves the point left and up by half the molecule's size plus a fixed margin of 1.54. For
        // example, center (5, 3), width 4 and height 2 give (1.46, 0.46).
        molCenter.x -= molecule.calcWidth() / 2 + 1.54;
        molCenter.y -= molecule.calcHeight() / 2 + 1.54;
        MPoint topLeft = new MPoint(molCenter);
        MPoint bottomRight = new MPoint(molCenter.x, molCenter.y);
        box.setCorners(topLeft, bottomRight);
    }

    /**
     * Works on mol.clone() rather than on the molecule passed in.
     */
    private static class InputMoleculeSupplier {
        private final Molecule mol;

        InputMoleculeSupplier(Molecule mol) {
            this.mol = mol.clone();
        }

        public Molecule get() {
            Set<MolAtom> selectedAtoms = getSelectedAtoms(mol);
            // When no atom or every atom is selected, the whole clone is returned.
            if (selectedAtoms.isEmpty() || (selectedAtoms.size() == mol.getAtomCount())) {
                return mol;
            } else {
                Set<Molecule> selectedFrags = getSelectedFragments(mol, selectedAtoms);
                // Fragments are fused into one new molecule. For example, one fully selected
                // fragment plus a fragment with 2 of 5 atoms selected gives the first one whole
                // and the two selected atoms of the second.
                Molecule selection = new Molecule();
                for (Molecule frag : selectedFrags) {
                    selection.fuse(frag, false);
                }
                return selection;
            }
        }

        /**
         * Creates the fragments of selectedAtoms from inputMol, where partially selected
         * fragments are modified as follows for each of their unselected atoms:
         *   - the atom is removed from the fragment
         *   - the implicit hydrogen counts of its ligands are kept
         *
         * @param inputMol input molecule
         * @param selectedAtoms selected atoms of the input molecule
         * @return fragments of the input molecule in which only the selected atoms are kept,
         *         including partially selected fragments
         */
        private static Set<Molecule> getSelectedFragments(Molecule inputMol, Set<MolAtom> selectedAtoms) {
            ImmutableSet.Builder<Molecule> builder = new ImmutableSet.Builder<Molecule>();
            for (Molecule fragment : inputMol.convertToFrags()) {
                MolAtom[] atoms = fragment.getAtomArray();
                // Counts the selected atoms of this fragment. If all are selected the fragment is
                // kept whole, if none it is dropped, and if some it is trimmed.
                int intersectionSize = Sets.intersection(Sets.newHashSet(atoms), selectedAtoms).size();
                if (intersectionSize == atoms.length) {
                    builder.add(fragment);
                } else if (intersectionSize > 0) {
                    // Iterates from the last index so that removing an atom does not shift the
                    // indices still to be visited.
                    for (int i = fragment.getAtomCount() - 1; i >= 0; i--) {
                        MolAtom atom = fragment.getAtom(i);
                        if (!selectedAtoms.contains(atom)) {
                            fragment.setValenceCheckEnabled(false);

                            // 1. Save the original implicit hydrogen count of the ligands
                            MolAtom[] ligands = atom.getLigands();
                            int[] hCount = new int[ligands.length];
                            for (int j = 0; j < ligands.length; j++) {
                                hCount[j] = ligands[j].getImplicitHcount();
                            }

                            // 2. Remove the atom
                            fragment.removeAtom(atom);

                            // 3. Restore the implicit H count of the ligands
                            for (int j = 0; j < ligands.length; j++) {
                                ligands[j].setImplicitHcount(hCount[j]);
                            }
                        }
                    }
                    builder.add(fragment);
                }
            }
            return builder.build();
        }

        private static Set<MolAtom> getSelectedAtoms(Molecule mol) {
            ImmutableSet.Builder<MolAtom> builder = new ImmutableSet.Builder<MolAtom>();
            for (MolAtom atom : mol.getAtomArray()) {
                if (atom.isSelected()) {
                    // Selection flags are cleared while the atoms are collected, so the molecule
                    // this supplier returns carries no selected atoms.
                    atom.setSelected(false);
                    builder.add(atom);
                }
            }
            return builder.build();
        }
    }
}
