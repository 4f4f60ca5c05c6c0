/*
 * Inlines one R-group's fragments into the structures that reference it, either the scaffold or
 * the fragments of another R-group, and drops the R-group definition once nothing uses it. Both
 * paths first reject a bridge and build a BasicFragmentModel from the given model. They then
 * replace structures through partial Markush enumeration, clean 2D coordinates, and write the
 * result back with setMarkush as the last step. If any earlier step throws, setMarkush on the
 * caller's model is never reached.
 */
package com.beldetia.markush.util;

import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InlineRGroupUtils {

    /**
     * A targetRGroupId of -1 selects the scaffold as the destination; any other value is taken as
     * the id of the R-group whose fragments receive the inlined definitions.
     */
    public static void inline(final FragmentModel fragModel, final int rGroupIdToInline, final int targetRGroupId) {
        if (targetRGroupId == -1) {
            inlineToScaffold(fragModel, rGroupIdToInline);
        } else {
            inlineToFragment(fragModel, rGroupIdToInline, targetRGroupId);
        }
    }

    private static void inlineToScaffold(final FragmentModel fragModel, final int rGroupIdToInline) {
        checkBridge(fragModel, rGroupIdToInline);
        // A single fragment is required so that enumerating the scaffold gives one structure, as
        // the assert below expects; zero or several fragments raise IllegalArgumentException.
        if (fragModel.getFragmentCount(rGroupIdToInline) != 1) {
            throw new IllegalArgumentException("Illegal R-group to be inlined into the scaffold.");
        }

        FragmentModel tempFragModel = new BasicFragmentModel(fragModel);
        List<Molecule> fragments = tempFragModel.getFragments(rGroupIdToInline);
        List<Molecule> newScaffolds = partialEnumeration(tempFragModel.getScaffold(), fragments, rGroupIdToInline);
        fix2D(newScaffolds);

        assert newScaffolds.size() == 1;
        tempFragModel.setScaffold(newScaffolds.get(0));
        // Runs after setScaffold so the usage check sees the new scaffold; the definition stays if
        // other structures still reference it.
        removeUnusedRGroup(tempFragModel, rGroupIdToInline);
        fragModel.setMarkush(tempFragModel.getMarkush());
    }

    private static void inlineToFragment(final FragmentModel fragModel, final int rGroupIdToInline, final int targetRgroupId) {
        checkBridge(fragModel, rGroupIdToInline);

        FragmentModel tempFragModel = new BasicFragmentModel(fragModel);
        List<Molecule> targetFragments = tempFragModel.getFragments(targetRgroupId);
        List<Integer> fragmentsToRemove = new ArrayList<Integer>();
        List<Molecule> newFragments = new ArrayList<Molecule>();
        for (int i = 0; i < targetFragments.size(); ++i) {
            Molecule target = targetFragments.get(i);
            // Fragments that do not reference the inlined R-group stay in place, while a matching
            // fragment is replaced by all of its enumerated products.
            if (containsRAtomWithId(target, rGroupIdToInline)) {
                List<Molecule> fragmentsToInline = tempFragModel.getFragments(rGroupIdToInline);
                List<Molecule> inlined = inline(target, fragmentsToInline, rGroupIdToInline);
                // If enumeration returns nothing, the original fragment is kept rather than
                // removed.
                if (inlined.size() > 0) {
                    newFragments.addAll(inlined);
                    fragmentsToRemove.add(i);
                }
            }
        }
        fix2D(newFragments);

        // Indices in fragmentsToRemove are positions in targetFragments as read before any change;
        // the new fragments are appended only after removal.
        tempFragModel.removeFragments(targetRgroupId, Ints.toArray(fragmentsToRemove));
        for (Molecule newFrag : newFragments) {
            tempFragModel.addFragment(targetRgroupId, newFrag);
        }
        removeUnusedRGroup(tempFragModel, rGroupIdToInline);
        fragModel.setMarkush(tempFragModel.getMarkush());
    }

    /**
     * Only two-dimensional molecules are cleaned with Fixer2D; molecules of any other dimension
     * keep their coordinates.
     */
    private static void fix2D(List<Molecule> fragments) {
        for (Molecule frag : fragments) {
            if (frag.getDim() == 2) {
                Fixer2D.fixStructure(frag);
            }
        }
    }

    private static void checkBridge(FragmentModel fragModel, int rGroupIdToInline) {
        if (fragModel.isBridge(rGroupIdToInline)) {
            throw new IllegalArgumentException("Cannot inline Markush bridge.");
        }
    }

    /**
     * The definition is removed only when FragmentModelUtils.collectUsedRGroupIds no longer
     * reports the id, so an R-group still referenced elsewhere survives inlining.
     */
    private static void removeUnusedRGroup(FragmentModel fragModel, int rGroupId) {
        Set<Integer> usedRGroups = FragmentModelUtils.collectUsedRGroupIds(fragModel);
        if (!usedRGroups.contains(rGroupId)) {
            fragModel.removeRGroup(rGroupId);
        }
    }

    private static boolean containsRAtomWithId(Molecule molecule, int rGroupId) {
        for (MolAtom atom : molecule.getAtomArray()) {
            // 134: R atom
            if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == rGroupId) {
                return true;
            }
        }
        return false;
    }

    private static List<Molecule> inline(Molecule target, List<Molecule> fragmentsToInline, int rGroupId) {
        List<Molecule> newFragments = new ArrayList<Molecule>();
        newFragments.addAll(partialEnumeration(target, fragmentsToInline, rGroupId));
        return newFragments;
    }

    /**
     * Makes target the root of a new RgMolecule, registers every given fragment as an alternative
     * for rGroupId, and collects every structure the enumerator yields, in the order it yields
     * them.
     */
    private static List<Molecule> partialEnumeration(Molecule target, List<Molecule> fragmentsToInline, int rGroupId) {
        List<Molecule> results = new ArrayList<Molecule>();

        RgMolecule markush = new RgMolecule();
        markush.setRoot(target);
        for (Molecule frag : fragmentsToInline) {
            markush.addRgroup(rGroupId, frag);
        }

        MolEnumerator enumerator = new MarkushEnumeratorFactory(8)
                .createEnumerator(markush);
        while (enumerator.hasMoreElements()) {
            results.add(enumerator.nextElement());
        }

        return results;
    }

}
