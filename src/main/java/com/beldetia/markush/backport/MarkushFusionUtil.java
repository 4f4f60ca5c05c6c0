/*
 * Merges a molecule that may itself be a Markush structure into an existing model: the molecule is
 * parsed into a temporary DefaultFragmentModel, its scaffold is placed where the call asks, and
 * then each of its non-bridge R-group fragment lists is appended to the target under the same id.
 * A reaction gives no temporary model, so every method then does nothing.
 */
package com.beldetia.markush.backport;

import beldetia.struc.Molecule;

/**
 * Does the merging of a molecule into a {@link FragmentModel}.
 */
class MarkushFusionUtil {

    public static void setScaffold(FragmentModel fragModel, Molecule molecule) {
        FragmentModel newFragModel = createFragmentModel(molecule);
        if (newFragModel != null) {
            fragModel.setScaffold(newFragModel.getScaffold());
            mergeFragments(newFragModel, fragModel);
        }
    }

    public static void addFragment(FragmentModel fragModel, int rGroupId, Molecule molecule) {
        FragmentModel newFragModel = createFragmentModel(molecule);
        if (newFragModel != null) {
            fragModel.addFragment(rGroupId, newFragModel.getScaffold());
            mergeFragments(newFragModel, fragModel);
        }
    }

    public static void setFragment(FragmentModel fragModel, int rGroupId, int index, Molecule molecule) {
        FragmentModel newFragModel = createFragmentModel(molecule);
        if (newFragModel != null) {
            fragModel.setFragment(rGroupId, index, newFragModel.getScaffold());
            mergeFragments(newFragModel, fragModel);
        }
    }

    public static void setRGroup(GuiFragmentModel fragModel, int rGroupId, Molecule molecule) {
        FragmentModel newFragModel = createFragmentModel(molecule);
        if (newFragModel != null) {
            fragModel.setRGroup(rGroupId, newFragModel.getScaffold());
            mergeFragments(newFragModel, fragModel);
        }
    }

    /**
     * Reactions return null, which each caller treats as nothing to merge.
     */
    private static FragmentModel createFragmentModel(Molecule molecule) {
        if (molecule.isReaction()) {
            return null;
        }
        return new DefaultFragmentModel(molecule);
    }

    /**
     * Fragments are appended to groups with the same id, not replacing them; bridge groups of the
     * source are skipped. Example: source group 2 with fragments A, B is added to target group 2
     * after its existing fragments.
     */
    private static void mergeFragments(FragmentModel from, FragmentModel to) {
        for (int rgId : from.getRGroupIdList()) {
            if (!from.isBridge(rgId)) {
                to.addFragments(rgId, from.getFragments(rgId));
            }
        }
    }
}
