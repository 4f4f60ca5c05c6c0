/*
 * Collapses near-identical fragments of each R-group into one fragment that carries a list atom.
 * Fragments are sorted, then each is paired with every later one. A pair merges only when all of
 * these hold: both have equal atom and bond counts; a maximum common substructure search leaves
 * exactly one unmatched non-attachment atom on each side; both atoms pass the mergeability test;
 * and copying the target atom into a clone of the query makes the clone a duplicate of the target.
 * On a merge the query atom becomes, or stays, a list atom that absorbs the target atom's
 * elements, and the target is dropped.
 */
package com.beldetia.markush.composer;

import beldetia.common.util.ArrayTools;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.standardizer.ReorderFragmentsAction;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.DuplicateChecker;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.util.AtomTypeClassifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

final class ListAtomHeuristic {

    /**
     * Shared by all instances and built once, when the class loads, by initMcsSearchOption.
     */
    private static final McsSearchOptions MCS_SEARCH_OPTIONS = initMcsSearchOption();

    private final MarkushComposerOptions composerOptions;
    /**
     * Smallest common part allowed when list atom support is disabled; the scaffold option applies
     * at top level and the R-group nesting option otherwise.
     */
    private final int minCommonSize;
    /**
     * When false, only atoms with more than one bond can become list atoms, so fragments differing
     * only at a terminal atom stay separate.
     */
    private boolean terminalListAtomEnabled = false;

    public ListAtomHeuristic(MarkushComposerOptions options, boolean topLevel) {
        composerOptions = options;
        minCommonSize = topLevel ? composerOptions.getMinCommonSizeForScaffold() :
                composerOptions.getMinCommonSizeForRGroupNesting();
    }

    /**
     * Each R-group's fragment list in the model is replaced by its merged version.
     */
    public void run(FragmentModel fragModel) {
        for (int rGroupId : fragModel.getRGroupIdList()) {
            List<Molecule> newFragments = run(fragModel.getFragments(rGroupId));
            fragModel.setFragments(rGroupId, newFragments, false);
        }
    }

    /**
     * Works on a copy of the list, so the caller's list is neither reordered nor shortened, though
     * merged query molecules are changed in place.
     */
    List<Molecule> run(List<Molecule> moleculeList) {
        List<Molecule> molecules = new ArrayList<>(moleculeList);

        ReorderFragmentsAction.sort(molecules);

        for (int queryIndex = 0; queryIndex < molecules.size(); queryIndex++) {
            int targetIndex = queryIndex + 1;
            // targetIndex advances only when no merge happened, because removing the target shifts
            // the next candidate into the same index. For example, with [A, B, C], if A absorbs B,
            // then C is tested next at index 1, against the already grown list atom of A.
            while (targetIndex < molecules.size()) {
                Molecule queryMol = molecules.get(queryIndex);
                Molecule targetMol = molecules.get(targetIndex);
                if (mergeMolecules(queryMol, targetMol)) {
                    molecules.remove(targetIndex);
                } else {
                    targetIndex++;
                }
            }
        }

        return molecules;
    }


    /**
     * Returns true only when targetMol has been folded into queryMol, which is then modified in
     * place; the caller must discard targetMol.
     */
    private boolean mergeMolecules(Molecule queryMol, Molecule targetMol) {
        MergeIndexes indexes = areMergeableMolecules(queryMol, targetMol);
        if (indexes == null) {
            return false;
        }
        MolAtom qAtom = queryMol.getAtom(indexes.queryAtomIndex);
        MolAtom tAtom = targetMol.getAtom(indexes.targetAtomIndex);

        if (!isMergeableAtom(tAtom) || !isMergeableAtom(qAtom)) {
            return false;
        }

        // If the clone with the target atom copied in is a duplicate of the target, that atom is
        // the only difference, so a list of both choices covers both molecules. The query is not
        // modified when this fails.
        Molecule clone = queryMol.clone();
        clone.getAtom(indexes.queryAtomIndex).set(tAtom);

        if (!DuplicateChecker.areDuplicates(targetMol, clone, false)) {
            return false;
        }

        // A plain atom first becomes a one-element list of its own atomic number, so both branches
        // below work on lists; for example, carbon becomes [6].
        if (qAtom.getAtno() != MolAtom.LIST) {
            MolAtom listAtom = new MolAtom(MolAtom.LIST);
            listAtom.setList(new int[]{qAtom.getAtno()});
            qAtom.set(listAtom);
        }
        if (tAtom.getAtno() == MolAtom.LIST) {
            int[] list1 = qAtom.getList();
            int[] list2 = tAtom.getList();
            Arrays.sort(list1);
            Arrays.sort(list2);
            // Two lists are combined as their sorted union, so [6,7] and [7,8] give [6,7,8].
            qAtom.setList(ArrayTools.getSortedUnion(list1, list2));
        } else {
            // A plain target atom is appended only if absent: oxygen (8) turns [6,7] into [6,7,8],
            // while carbon leaves [6,7].
            if (!ArrayUtils.contains(qAtom.getList(), tAtom.getAtno())) {
                int[] newList = ArrayUtils.add(qAtom.getList(), tAtom.getAtno());
                qAtom.setList(newList);
            }
        }

        return true;
    }

    /**
     * Returns the index pair of the single differing atom in each molecule, or null when the pair
     * cannot merge.
     */
    private MergeIndexes areMergeableMolecules(Molecule queryMol, Molecule targetMol) {
        if (queryMol.getAtomCount() != targetMol.getAtomCount()
                || queryMol.getBondCount() != targetMol.getBondCount()) {
            return null;
        }

        if (composerOptions.getListAtomSupport().isDisabled()) {
            // Counts atoms other than attachment points and the one atom that would become a list;
            // for example, 10 atoms with 2 attachments give 7, which fails when minCommonSize is
            // 8.
            int commonSize = queryMol.getAtomCount() - MoleculeUtils.getAttachmentAtomCount(queryMol) - 1;
            if (commonSize < minCommonSize) {
                return null;
            }
        }

        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(MCS_SEARCH_OPTIONS);
        mcs.setMolecules(queryMol, targetMol);

        // Quick rejection before the full search: with 12 query bonds, an upper bound below 9
        // returns null.
        if (mcs.calculateUpperBound() < (queryMol.getBondCount() - 3)) {
            return null;
        }

        // Only the first MCS result is used; both mapping arrays hold -1 for unmatched atoms.
        McsSearchResult mcsResult = mcs.nextResult();
        int queryAtomIndex = getUnmatchedNonAttachmentAtomIndex(queryMol, mcsResult.getAtomMapping());
        int targetAtomIndex = getUnmatchedNonAttachmentAtomIndex(targetMol, mcsResult.getAtomReverseMapping());

        if (queryAtomIndex == -1 || targetAtomIndex == -1) {
            return null;
        }

        return new MergeIndexes(queryAtomIndex, targetAtomIndex);
    }

    /**
     * Returns the atom index which is not matched by MCS and its not an attachment atom.
     *
     * @return index of the uniq not mapped atom, otherwise -1
     */
    private static int getUnmatchedNonAttachmentAtomIndex(Molecule mol, int[] atomMap) {
        int result = -1;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Unmatched attachment atoms are skipped, so they never block a merge.
            if (atomMap[i] == -1 && mol.getAtom(i).getAtno() != MolAtom.RGROUP_ATTACHMENT) {
                if (result != -1) {
                    return -1; // more then 1 atoms are not matched, so not mergable
                }
                result = i;
            }
        }
        return result;
    }


    /**
     * Accepts chemical elements other than hydrogen, and existing list atoms, only when no charge,
     * mass number, radical or valence property is set. Atoms with a single bond also need
     * terminalListAtomEnabled.
     */
    private boolean isMergeableAtom(MolAtom atom) {
        int atno = atom.getAtno();
        boolean mergeableType = (AtomTypeClassifier.isChemicalAtom(atno) && atno != 1) || atno == MolAtom.LIST;
        boolean hasAttribute = atom.getCharge() != 0 || atom.getMassno() != 0
                || atom.getRadicalValue() != AtomProperty.Radical.NO_RADICAL
                || atom.getValenceProp() > -1;

        return mergeableType && !hasAttribute && (terminalListAtomEnabled || atom.getBondCount() > 1);
    }


    private static class MergeIndexes {
        final int queryAtomIndex;
        final int targetAtomIndex;

        public MergeIndexes(int queryAtomIndex, int targetAtomIndex) {
            this.queryAtomIndex = queryAtomIndex;
            this.targetAtomIndex = targetAtomIndex;
        }
    }

    /**
     * Connected mode is off, so the common substructure may be disconnected, for example split by
     * the differing atom; ring bonds are matched as ring bonds.
     */
    private static McsSearchOptions initMcsSearchOption() {
        McsSearchOptions.Builder builder = new McsSearchOptions.Builder(ComposerUtils.DEFAULT_MCS_OPTIONS);
        builder.connectedMode(false);
        builder.exactQueryAtomMatching(true);
        builder.ringHandlingMode(RingHandlingMode.MATCH_RING_BONDS);
        return builder.build();
    }

    /**
     * Enables/disables the merging of molecules that differ only in a terminal atom.
     */
    void setTerminalListAtomEnabled(boolean terminalListAtomEnabled) {
        this.terminalListAtomEnabled = terminalListAtomEnabled;
    }

}
