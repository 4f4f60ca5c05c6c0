/*
 * Base for enumerators that expand chosen R-groups repeatedly until a subclass picks nothing more.
 * enumerateFragment keeps a queue and passes each fragment to collectRGroupsForEnumeration. If
 * atom indexes come back, the groups of those atoms are enumerated by the Markush enumeration
 * plugin and the products go back on the queue. Fragments with no selection become results. The
 * loop ends only when the subclass returns an empty list for every product.
 */
package com.beldetia.markush.overlap.enumeration;

import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.overlap.OverlapFragmentModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class RGroupEnumerator extends OverlapFragmentModel.FragmentModelEnumerator {

    private static final Logger logger = Logger.getLogger(RGroupEnumerator.class.getName());

    @Override
    public final List<Molecule> enumerateFragment(Molecule fragment) {
        List<Molecule> result = new ArrayList<Molecule>();
        Queue<Molecule> queue = new ArrayDeque<Molecule>();
        queue.add(fragment);
        while (!queue.isEmpty()) {
            Molecule mol = queue.poll();
            List<Integer> atomIndexes = collectRGroupsForEnumeration(mol);
            if (!atomIndexes.isEmpty()) {
                queue.addAll(enumerateRGroups(mol, atomIndexes));
            } else {
                result.add(mol);
            }
        }
        return result;
    }

    /**
     * Returns the indexes of the R-atoms in the fragment to expand; an empty list marks the
     * fragment as finished.
     */
    protected abstract List<Integer> collectRGroupsForEnumeration(Molecule fragment);

    private List<Molecule> enumerateRGroups(Molecule mol, List<Integer> atomIndexes) {
        List<Molecule> results = new ArrayList<Molecule>();
        List<Integer> rGroupIds = new ArrayList<Integer>();
        for (int i: atomIndexes) {
            // Keeps each group id once, in first-seen order.
            if (!rGroupIds.contains(mol.getAtom(i).getRgroup())) {
                rGroupIds.add(mol.getAtom(i).getRgroup());
            }
        }
        Molecule tmpMarkush = createMarkush(mol, rGroupIds);
        for (int i: atomIndexes) {
            // Indexes taken from mol are used on the Markush built from it, so its atom order must
            // match mol's.
            tmpMarkush.getAtom(i).setSelected(true);
        }
        MarkushEnumerationPlugin mep = new MarkushEnumerationPlugin();
        mep.setEnumerateHomology(false);
        try {
            mep.setMolecule(tmpMarkush);
            mep.run();
        } catch (PluginException e) {
            // After a plugin error, whatever structures it still offers are read, so the list may
            // be empty.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        while (mep.hasMoreStructures()){
            Molecule nextStructure = mep.getNextStructure();
            if (nextStructure instanceof RgMolecule) {
                // Only the root of an R-group structure is kept.
                results.add(((RgMolecule) nextStructure).getRoot());
            } else {
                results.add(nextStructure);
            }
        }
        return results;
    }

    private Molecule createMarkush(Molecule mol, List<Integer> rGroupIds) {
        // The group definitions are copied from the input model, not from mol.
        FragmentModel fragModel = new BasicFragmentModel(mol, false);
        for (int rGroupId: rGroupIds) {
            fragModel.addFragments(rGroupId, getInputModel().getFragments(rGroupId));
        }
        return fragModel.convertToMarkush();
    }
}
