/*
 * Pairs each substituent fragment cut from a molecule with an R-atom of the composer's scaffold,
 * then scores the whole pairing so alternative pairings can be compared. assign sorts the
 * fragments largest first and hands each one, in turn, the best still-free R-atom with the same
 * attachment layout. The best R-atom is the one whose existing R-group members look most like the
 * fragment. The constructor then computes the score once from the final map and leftover lists.
 * The score is a similarity sum minus penalties, or Integer.MIN_VALUE when the leftovers break the
 * rules, which isFeasible reports.
 */
package com.beldetia.markush.composer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.DuplicateChecker;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.SearchMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DecompositionAssignment {

    /**
     * Cost for each fragment left without an R-atom, and so needing a new R-group; unmatched
     * R-atoms and changed one-member R-groups each add the same amount of 1 in
     * computeAssignmentPenalty.
     */
    private static final int NEW_RGROUP_PENALTY = 1;
    /**
     * Weight that makes an exact duplicate score higher than any partial MCS match of the same
     * fragment; see getSimilarityOfNewFragment.
     */
    private static final double EQUIVALENT_FRAGMENT_SIMILARITY_FACTOR = 1.5;
    /**
     * Doubles as the infeasible marker: isFeasible is true only when the score is above this
     * value.
     */
    private static final int INVALID_ASSIGNMENT_PENALTY = Integer.MIN_VALUE;
    /**
     * Half of the int range, so a feasible assignment on a scaffold with predefined R-groups
     * outranks one without them, given ordinary similarity scores.
     */
    private static final int PREDEFINED_RGROUP_BONUS = Integer.MAX_VALUE / 2;

    private final MarkushComposerOptions options;
    private final ComposerFragmentModel fragModel;

    /**
     * Filled by assign; a fragment appears here exactly when it is absent from unmatchedFragments,
     * and each R-atom is used at most once.
     */
    private final Map<DecompositionFragment, MolAtom> assignmentMap;
    private final List<MolAtom> unmatchedRAtoms;
    private final List<DecompositionFragment> unmatchedFragments;
    private final int assignmentScore;

    /**
     * Greedy and single pass: once a fragment takes an R-atom, later fragments cannot claim it, so
     * the result depends on the sort order below.
     */
    public static DecompositionAssignment assign(DecompositionModel decompModel, ComposerFragmentModel fragModel,
            MarkushComposerOptions options) {
        List<DecompositionFragment> decompFragments = new ArrayList<DecompositionFragment>(decompModel.getFragments());
        // Fragments are ordered largest first by atom count, then by mass, so the biggest
        // substituents get first choice of R-atoms.
        Collections.sort(decompFragments, new FragmentComparator());

        Map<DecompositionFragment, MolAtom> assignmentMap = new HashMap<DecompositionFragment, MolAtom>();
        // This list is consumed while matching, and what remains becomes the unmatched R-atoms of
        // the result.
        List<MolAtom> unmatchedRAtoms = MoleculeUtils.collectRAtoms(fragModel.getScaffold());
        List<DecompositionFragment> unmatchedFragments = new ArrayList<DecompositionFragment>(decompFragments);
        for (DecompositionFragment decompFrag : decompFragments) {
            MolAtom bestRAtom = findBestRAtom(decompFrag, fragModel, unmatchedRAtoms, options);
            if (bestRAtom != null) {
                assignmentMap.put(decompFrag, bestRAtom);
                unmatchedRAtoms.remove(bestRAtom);
                unmatchedFragments.remove(decompFrag);
            }
        }
        return new DecompositionAssignment(fragModel, assignmentMap, unmatchedRAtoms, unmatchedFragments, options);
    }

    /**
     * Returns null when no free R-atom has the fragment's exact attachment layout, which leaves
     * the fragment unmatched.
     */
    private static MolAtom findBestRAtom(DecompositionFragment decompFrag, ComposerFragmentModel fragModel,
            List<MolAtom> unmatchedRAtoms, MarkushComposerOptions options) {
        List<MolAtom> compatibleAtoms = new ArrayList<MolAtom>();
        for (MolAtom rAtom : unmatchedRAtoms) {
            if (isCompatibleFragmentWithRAtom(decompFrag, rAtom)) {
                compatibleAtoms.add(rAtom);
            }
        }

        // A single candidate is taken directly, which skips the MCS-based similarity calculation.
        if (compatibleAtoms.size() == 1) {
            return compatibleAtoms.get(0);
        } else {
            // Scores are never negative, so the first compatible R-atom always replaces the null
            // start; on equal scores the earlier R-atom in scaffold order is kept.
            int bestScore = Integer.MIN_VALUE;
            MolAtom bestRAtom = null;
            for (MolAtom rAtom : compatibleAtoms) {
                List<Molecule> currentFragments = fragModel.getFragments(rAtom.getRgroup());
                int score = getSimilarityOfNewFragment(decompFrag, currentFragments, options);
                if (score > bestScore) {
                    bestScore = score;
                    bestRAtom = rAtom;
                }
            }
            return bestRAtom;
        }
    }

    /**
     * Requires a one-to-one match of attachments: the counts must be equal, and every bond of the
     * R-atom must find an attachment with the same core position and bond order.
     */
    private static boolean isCompatibleFragmentWithRAtom(DecompositionFragment frag, MolAtom rAtom) {
        if (frag.getAttachmentCount() != rAtom.getBondCount()) {
            return false;
        }

        MoleculeGraph molOfRAtom = rAtom.getParent();
        for (int i = 0; i < rAtom.getBondCount(); i++) {
            boolean found = false;
            for (int j = 0; j < frag.getAttachmentCount(); j++) {
                // The fragment stores the index of the core atom it was cut from, which is
                // compared with the scaffold index of the R-atom's neighbour.
                boolean posMatch = frag.getAttachmentPosition(j) == molOfRAtom.indexOf(rAtom.getLigand(i));
                boolean bondTypeMatch = frag.getAttachmentBondType(j) == rAtom.getBond(i).getType();
                if (posMatch && bondTypeMatch) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private DecompositionAssignment(ComposerFragmentModel fragModel,
            Map<DecompositionFragment, MolAtom> assignmentMap, List<MolAtom> unmatchedRAtoms,
            List<DecompositionFragment> unmatchedFragments, MarkushComposerOptions options) {
        this.fragModel = fragModel;
        this.assignmentMap = assignmentMap;
        this.unmatchedRAtoms = unmatchedRAtoms;
        this.unmatchedFragments = unmatchedFragments;
        this.options = options;
        this.assignmentScore = calculateScore();
    }

    public ComposerFragmentModel getFragmentModel() {
        return fragModel;
    }

    Map<DecompositionFragment, MolAtom> getAssignmentMap() {
        return assignmentMap;
    }

    List<MolAtom> getUnmatchedRAtoms() {
        return unmatchedRAtoms;
    }

    List<DecompositionFragment> getUnmatchedFragments() {
        return unmatchedFragments;
    }

    boolean isFeasible() {
        return assignmentScore > Integer.MIN_VALUE;
    }

    int getAssignmentScore() {
        return assignmentScore;
    }

    /**
     * PRECONDITION: All accessible attributes are intialized.
     */
    private int calculateScore() {
        // Illegal leftovers short-circuit to the penalty, so no similarity is computed for
        // infeasible assignments.
        if (isIllegalAssignment() || isIllegalForPredefinedRGroups()) {
            return INVALID_ASSIGNMENT_PENALTY;
        } else {
            int score = computeAssignmentSimilarityScore() - computeAssignmentPenalty();
            // Applied after the penalty; with a predefined R-group scaffold this branch is reached
            // only if every fragment was matched.
            if (fragModel.hasPredifinedRGroups()) {
                score += PREDEFINED_RGROUP_BONUS;
            }
            return score;
        }
    }

    /**
     * Returning true makes the assignment infeasible.
     */
    private boolean isIllegalAssignment() {
        // Only singly attached fragments and R-atoms with a single bond may remain unmatched
        for (DecompositionFragment unmatchedFrag : unmatchedFragments) {
            if (unmatchedFrag.getAttachmentCount() != 1 || unmatchedFrag.getAttachmentBondType(0) != 1) {
                return true;
            }
        }
        for (MolAtom rAtom : unmatchedRAtoms) {
            if (rAtom.getBondCount() != 1 || rAtom.getBond(0).getType() != 1) {
                return true;
            }
        }
        return false;
    }

    private boolean isIllegalForPredefinedRGroups() {
        // With predefined R-groups, every fragment must fit an existing R-atom, because a leftover
        // fragment would need a new R-group.
        return fragModel.hasPredifinedRGroups() && !unmatchedFragments.isEmpty();
    }

    /**
     * Uses the same per-fragment similarity that findBestRAtom used to choose the R-atom, summed
     * over all matched pairs.
     */
    private int computeAssignmentSimilarityScore() {
        int score = 0;
        for (DecompositionFragment decompFrag : assignmentMap.keySet()) {
            List<Molecule> currentFragments = fragModel.getFragments(assignmentMap.get(decompFrag).getRgroup());
            score += getSimilarityOfNewFragment(decompFrag, currentFragments, options);
        }
        return score;
    }

    private int computeAssignmentPenalty() {
        // Example: 2 leftover fragments, one matched fragment that differs from the single member
        // of its R-group, and one free R-atom whose R-group has one member give a penalty of 2 + 1
        // + 1 = 4.
        int penalty = unmatchedFragments.size() * NEW_RGROUP_PENALTY;
        for (DecompositionFragment decompFrag : assignmentMap.keySet()) {
            List<Molecule> currentFragments = fragModel.getFragments(assignmentMap.get(decompFrag).getRgroup());
            // A one-member R-group that receives a non-duplicate fragment turns from a fixed
            // substituent into a real variation, which costs 1.
            if (currentFragments.size() == 1
                    && !DuplicateChecker.areDuplicates(currentFragments.get(0), decompFrag.getMol(), false)) {
                ++penalty;
            }
        }
        for (MolAtom rAtom : unmatchedRAtoms) {
            // A free R-atom whose R-group has exactly one member also costs 1.
            if (fragModel.getFragmentCount(rAtom.getRgroup()) == 1) {
                ++penalty;
            }
        }
        return penalty;
    }

    /**
     * Returns the best score against any current member of the R-group, or 0 when the group has no
     * members.
     */
    private static int getSimilarityOfNewFragment(DecompositionFragment newFragment, List<Molecule> currentFragments,
            MarkushComposerOptions options) {
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(ComposerUtils.SIMILARITY_MCS_OPTIONS);
        mcs.setSearchMode(SearchMode.FAST);

        int maxSimilarity = 0;
        Molecule newFragMol = newFragment.getMol();
        for (Molecule oldFragMol : currentFragments) {
            int currentSimilarity = 0;
            if (DuplicateChecker.areDuplicates(oldFragMol, newFragMol, false)) {
                int fragSize = newFragMol.getBondCount();
                // Example: an exact duplicate with 4 bonds scores (int)(1.5 * 4 + 1) = 7, and one
                // with 3 bonds scores (int)5.5 = 5.
                currentSimilarity = (int) (EQUIVALENT_FRAGMENT_SIMILARITY_FACTOR * fragSize + 1);
            } else {
                mcs.setMolecules(oldFragMol, newFragMol);
                // NORMAL mode counts the bonds of the first MCS result; other modes use the
                // cheaper upper bound from calculateUpperBound.
                if (options.getCalculationMode() == MarkushComposerOptions.CalculationMode.NORMAL) {
                    currentSimilarity = mcs.nextResult().getBondCount();
                } else {
                    currentSimilarity = mcs.calculateUpperBound();
                }
            }
            maxSimilarity = Math.max(maxSimilarity, currentSimilarity);
        }
        return maxSimilarity;
    }

    /**
     * Sorts in descending order: more atoms first, and for equal atom counts the higher mass
     * first.
     */
    private static class FragmentComparator implements Comparator<DecompositionFragment> {

        @Override
        public int compare(DecompositionFragment frag1, DecompositionFragment frag2) {
            Molecule mol1 = frag1.getMol();
            Molecule mol2 = frag2.getMol();
            if (mol1.getAtomCount() != mol2.getAtomCount()) {
                return mol2.getAtomCount() - mol1.getAtomCount();
            } else {
                return Double.compare(mol2.getMass(), mol1.getMass());
            }
        }
    }
}
