/*
 * Builds a reduced R-group molecule from a fragment selection, counts its expansions, and
 * enumerates it into 2D structures. createSelectionTruncatedMolecule copies the scaffold as root
 * and adds the selected fragments. It also adds contracted copies of the unselected fragments that
 * refer to a selected R-group, directly or through other such fragments, and tags the root atoms
 * with a property. executeEnumeration feeds such a molecule to the enumeration plugin. For each
 * structure for which FragmentContractor.cleanUp returns true, the tagged atoms are held fixed
 * during a partial clean, and then the tags are removed. calculateEnumerationCount gives the size
 * of the same expansion without generating it.
 */
package com.beldetia.markush.backport;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.common.util.IntVector;
import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class SelectionEnumerator {

    private static final Logger logger = Logger.getLogger(SelectionEnumerator.class.getName());
    /**
     * Only the key's presence is tested; the stored value is never read.
     */
    private static final String PROP_SCAFFOLD_MARK = "scaffold_mark";

    private static void partialClean(final Molecule molecule) {
        // Gathers the indexes of atoms that still carry the scaffold mark and passes them to
        // Cleaner.partialClean as the atoms to hold fixed.
        final IntVector fixAtomIndexes = new IntVector();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            if (molecule.getAtom(i).containsPropertyKey(PROP_SCAFFOLD_MARK)) {
                fixAtomIndexes.add(i);
            }
        }
        Cleaner.partialClean(molecule, 2, fixAtomIndexes.toArray(), null);
    }

    private static void markScaffoldAtoms(final RgMolecule rgMol) {
        for (final MolAtom atom : rgMol.getRoot().getAtomArray()) {
            atom.putProperty(PROP_SCAFFOLD_MARK, "");
        }
    }

    private static void removeScaffoldMarks(final Molecule molecule) {
        for (final MolAtom atom : molecule.getAtomArray()) {
            atom.removeProperty(PROP_SCAFFOLD_MARK);
        }
    }

    /**
     * Creates a single R-molecule, which contains:
     * the components defined by the selection, and only the composite fragments,
     * which contains the selected components.
     *
     * @param fragmentModel the markush structure's model
     * @param selectionMap the R-group to selected fragment-indices map
     * @return the molecule which contains only the selected fragments
     */
    public static RgMolecule createSelectionTruncatedMolecule(final FragmentModel fragmentModel, final Map<Integer, int[]> selectionMap) {
        // Seed set: every selected R-group id, plus both ends of any selected bridge.
        final Set<Integer> parentRGroupIds = new HashSet<Integer>();
        for (final int rgId : selectionMap.keySet()) {
            addParentRGroup(fragmentModel, parentRGroupIds, rgId);
        }
        final Set<Molecule> parentFragments = new HashSet<Molecule>();
        final Map<Molecule, Integer> rGroupMap = new HashMap<Molecule, Integer>();
        boolean newFragmentsAdded;
        // Repeats until a full pass adds no new fragment. Any fragment referring to an R-group in
        // the set is recorded with its own R-group id, and that id joins the set, so ancestors
        // several levels up are found. Example: R3 is selected, an R1 fragment holds an R3 atom,
        // and an R2 fragment holds an R1 atom. The R1 fragment is added and R1 joins the set, then
        // the R2 fragment is found in the same or the next pass.
        do {
            newFragmentsAdded = false;
            for (final int rgId : fragmentModel.getRGroupIdSet()) {
                for (final Molecule mol : fragmentModel.getFragments(rgId)) {
                    final Set<Integer> rGroupIds = RgMoleculeUtils.collectRGroupIds(mol);
                    rGroupIds.retainAll(parentRGroupIds);
                    if (!rGroupIds.isEmpty()) {
                        if (parentFragments.add(mol)) {
                            newFragmentsAdded = true;
                            rGroupMap.put(mol, rgId);
                            addParentRGroup(fragmentModel, parentRGroupIds, rgId);
                        }
                    }
                }
            }
        } while (newFragmentsAdded);
        final RgMolecule resultMolecule = new RgMolecule();
        resultMolecule.setRoot(fragmentModel.getScaffold().clone());

        // Selection keys absent from getRGroupIdSet add no members. Selected fragments go in
        // unchanged and are removed from parentFragments, so they are not also contracted.
        for (final int rgId : fragmentModel.getRGroupIdSet()) {
            final int[] selectedIndexes = selectionMap.get(rgId);
            if (selectedIndexes != null) {
                for (final int index : selectedIndexes) {
                    final Molecule currentMol = fragmentModel.getFragments(rgId).get(index);
                    addRGroupMember(fragmentModel, resultMolecule, rgId, currentMol);
                    parentFragments.remove(currentMol);
                }
            }
        }
        // The fragments left here are unselected ones that lead to the selection. Each is
        // contracted against the parent id set, using its R-group's display name, TeX-escaped, as
        // the alias text, and is then added under its own R-group.
        for (final Molecule fragment : parentFragments) {
            final String aliasStr = AbstractTeXDocument.escape(fragmentModel.getDisplayName(rGroupMap.get(fragment)));
            final Molecule newFragment = FragmentContractor.contract(fragment, parentRGroupIds, aliasStr, fragmentModel.getBridgeIds());
            addRGroupMember(fragmentModel, resultMolecule, rGroupMap.get(fragment), newFragment);
        }

        // Tags the root atoms only after all members are added; executeEnumeration depends on this
        // tag through partialClean.
        markScaffoldAtoms(resultMolecule);
        return resultMolecule;
    }

    /**
     * Adds the argument R-group to the set and, if it is a bridge R-group,
     * then it adds the two participating R-groups to the set.
     * @param model the fragment model
     * @param parentSet the set
     * @param rgId the R-group
     */
    private static void addParentRGroup(final FragmentModel model, final Set<Integer> parentSet, final int rgId) {
        // For a bridge id, both bridged R-groups join the set, so fragments containing either end
        // count as parents.
        if (model.isBridge(rgId)) {
            final RgroupBridgeId bridgeId = model.getBridgeId(rgId);
            parentSet.add(bridgeId.getRgroupId1());
            parentSet.add(bridgeId.getRgroupId2());
        }
        parentSet.add(rgId);
    }

    /**
     * Bridge R-groups take members through their RgroupBridgeId, others by plain id; the result
     * always receives a clone of the fragment.
     */
    private static void addRGroupMember(final FragmentModel fragModel, final RgMolecule resultMol, final int rgId, final Molecule fragment) {
        if (fragModel.isBridge(rgId)) {
            final RgroupBridgeId bridgeId = fragModel.getBridgeId(rgId);
            resultMol.addRgroupBridgeMember(bridgeId, fragment.clone());
        } else {
            resultMol.addRgroup(rgId, fragment.clone());
        }
    }

    private static MarkushEnumerationPlugin initPlugin(final int limit) {
        final MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
        plugin.setColoring(3);
        plugin.setMaxStructureCount(limit);
        plugin.setAlignScaffold(true);
        plugin.setEnumerateHomology(false);
        return plugin;
    }

    /**
     * Returns the count as a BigInteger, so totals beyond the long range still fit. Homology
     * enumeration is off, matching initPlugin.
     */
    public static BigInteger calculateEnumerationCount(final RgMolecule rgMolecule) throws ExpansionException {
        final ExpansionCounter exp = new ExpansionCounter(rgMolecule);
        exp.setEnumerateHomology(false);
        return exp.countExpansionsLarge();
    }

    public static List<Molecule> executeEnumeration(final RgMolecule mol, final int limit, final boolean random) {
        final MarkushEnumerationPlugin plugin = initPlugin(limit);
        // Random mode is switched on after the structure limit has been set.
        if (random) {
            plugin.setRandomEnumeration();
        }

        final List<Molecule> result = new ArrayList<Molecule>();
        try {
            plugin.setMolecule(mol);
            plugin.run();
            // Pulls structures until getNextStructure returns null.
            Molecule current = plugin.getNextStructure();
            while (current != null) {
                if (FragmentContractor.cleanUp(current)) {
                    partialClean(current);
                    Fixer2D.fixStructure(current);
                }
                // Marks are removed from every structure, whether it was cleaned or not.
                removeScaffoldMarks(current);
                result.add(current);
                current = plugin.getNextStructure();
            }
        } catch (PluginException e) {
            logger.log(Level.FINE, "Plugin failed.", e);
        } catch (IllegalArgumentException e) {
            logger.log(Level.FINE, "Enumeration failed.", e);
        }
        return result;
    }
}
