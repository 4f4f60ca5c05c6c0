package com.beldetia.markush.standardizer;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The action is to inline trivial R-groups, an R-group is trivial if it has exactly one
 * (minimal) fragment and is not part of an R-group bridge relation. In this case the R-label is
 * remaved from the Markush structure and replaced by a fragment. The frag input FragmentModel is
 * modified accordingly.
 * 
 */
public final class InlineTrivialRGroupsAction implements MarkushStandardizerAction {

    private FragmentModel fragModel;
    Set<Integer> inlinedRGroupIds;

    @Override
    public void run(FragmentModel fragModel) {
        this.fragModel = fragModel;
        // This holds ids inlined during this run only; it is reset on every run.
        inlinedRGroupIds = new HashSet<Integer>();
        for (Molecule fragment : fragModel) {
            if (!MarkushStandardizerUtils.isProtected(fragment)) {
                inlineAllTrivialRGroups(fragment);
            }
        }
        // Usage is checked only after all fragments have been processed, because an inlined
        // R-group can still be referenced from a protected fragment or another place.
        Set<Integer> usedRgroupIds = FragmentModelUtils.collectUsedRGroupIds(fragModel);

        for (int rGroupId : inlinedRGroupIds) {
            if (!usedRgroupIds.contains(rGroupId)) {
                fragModel.removeRGroup(rGroupId);
            }
        }
    }

    private void inlineAllTrivialRGroups(Molecule fragment) {
        // Each pass inlines at most one R atom and returns to a rescan, because inserting a member
        // changes the fragment's atoms and can add new R atoms that may be trivial too.
        while (inlineTrivialRGroups(fragment)) {
            // inline all trivial R-groups in the fragment
        }
    }

    private boolean inlineTrivialRGroups(Molecule fragment) {
        // Candidates are recomputed on every pass, since inlining can bring new R-group ids and
        // bridge partners into the fragment.
        Set<Integer> consideredRGroups = collectRGroupsToInline(fragment);
        List<MolAtom> rAtoms = MoleculeUtils.collectRAtoms(fragment);
        for (MolAtom rAtom : rAtoms) {
            int rGroupId = rAtom.getRgroup();
            if (fragModel.getFragmentCount(rGroupId) == 1 && consideredRGroups.contains(rGroupId)) {
                // A clone is inserted so the fragment in the model stays unchanged and can be
                // reused for other R atoms with the same id.
                Molecule mol = fragModel.getFragments(rGroupId).get(0).clone();
                ExpansionUtil.insertRgroupMember(fragment, rAtom, mol, false);
                inlinedRGroupIds.add(rGroupId);
                return true;
            }
        }
        return false;
    }

    private Set<Integer> collectRGroupsToInline(Molecule fragment) {
        Set<Integer> result = MoleculeUtils.collectRGroupIds(fragment);
        for (RgroupBridgeId bridgeId : fragModel.getBridgeIds()) {
            // An R-group is dropped from the candidates only when both ends of its bridge appear
            // in this fragment.
            if (result.contains(bridgeId.getRgroupId1())
                && result.contains(bridgeId.getRgroupId2())) {
                result.remove(bridgeId.getRgroupId1());
                result.remove(bridgeId.getRgroupId2());
            }
        }
        return result;
    }
}
