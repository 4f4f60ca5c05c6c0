package com.beldetia.markush.enumeration;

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
import beldetia.util.MolFilter;
import beldetia.util.ValenceFilter;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.DuplicateFilter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is capable to enumerate a part of a Markush structure
 * being only interested in some of the possible R-Group members, not the whole crossproduct.
 * <p/>
 * Selection Enumeration gathers the given part and creates an "enumeratable" RgMolecule 
 * which can be passed as input to Marvin's enumeration code. 
 * Enumeration code (MarkushEnumerationPlugin) can only handle R-units which are not depending on each other. Otherwise it throws an exception.
 */
public final class SelectionEnumerator {

    private static final Logger logger = Logger.getLogger(SelectionEnumerator.class.getName());
    private static final String PROP_SCAFFOLD_MARK = "scaffold_mark";
    /**
     * The enumeration plugin is allowed 20 times the requested limit, because the post filter
     * later drops duplicates and infeasible rings. For example, a limit of 50 lets the plugin
     * produce up to 1000 structures.
     */
    private static final int ENUM_LIMIT_FACTOR = 20;

    /**
     * Scaffold-marked atoms are passed as fixed indexes, so a 2D partial clean moves only the
     * atoms that came from fragments.
     */
    private static void partialClean(Molecule mol) {
        IntVector fixAtomIndexes = new IntVector();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).containsPropertyKey(PROP_SCAFFOLD_MARK)) {
                fixAtomIndexes.add(i);
            }
        }

        Cleaner.partialClean(mol, 2, fixAtomIndexes.toArray(), null);
    }

    /**
     * Only the presence of the property key matters. The marks travel with the atoms into the
     * enumerated molecules, where partialClean uses them to keep the scaffold in place.
     */
    private static void markScaffoldAtoms(RgMolecule rgMol) {
        for (MolAtom atom : rgMol.getRoot().getAtomArray()) {
            atom.putProperty(PROP_SCAFFOLD_MARK, "");
        }
    }

    private static void removeScaffoldMarks(Molecule mol) {
        for (MolAtom atom : mol.getAtomArray()) {
            atom.removeProperty(PROP_SCAFFOLD_MARK);
        }
    }

    /**
     * Creates an enumeration-ready version of the given Markush-structure, that contains stripped fragments only,
     * taking into consideration the remaining R-Group depenencies.
     * 
     * @param markush A markush molecule with arbitrary R-group dependencies.
     * @param selectionMap Map of R-group id -> array of indexes for selected fragments. (index range is [0.. fragment-count))
     * An empty array means all fragments.
     * 
     * @return RgMolecule ready for enumeration.
     */
    public static RgMolecule createSelectionTruncatedMolecule(Molecule markush, Map<Integer, int[]> selectionMap) {
        FragmentModel fragModel = new BasicFragmentModel(markush);
        Set<Integer> parentRGroupIds = new HashSet<Integer>();

        // Selected R-groups and, for bridges, both end R-groups become parents. Every fragment
        // that refers to a parent is kept later.
        for (int rgId : selectionMap.keySet()) {
            addParentRGroup(fragModel, parentRGroupIds, rgId);
        }

        Set<Molecule> parentFragments = new HashSet<Molecule>();
        Map<Molecule, Integer> rGroupMap = new HashMap();
        boolean newFragmentsAdded;

        // This repeats until nothing changes. A fragment that refers to a parent R-group makes its
        // own R-group a parent too, which can pull in more fragments on the next pass. The loop
        // ends because parentFragments only grows and is bounded by the fragments in the model.
        do {
            newFragmentsAdded = false;

            for (int rgId : fragModel.getRGroupIds()) {
                for (Molecule mol : fragModel.getFragments(rgId)) {
                    Set<Integer> rGroupIds = MoleculeUtils.collectRGroupIds(mol);
                    rGroupIds.retainAll(parentRGroupIds);

                    // Add fragment to markush (if it has parental rgroups)
                    if (!rGroupIds.isEmpty() && parentFragments.add(mol)) {
                        newFragmentsAdded = true;
                        rGroupMap.put(mol, rgId);
                        addParentRGroup(fragModel, parentRGroupIds, rgId);
                    }
                }
            }
        } while (newFragmentsAdded);

        RgMolecule resultMolecule = new RgMolecule();
        resultMolecule.setRoot(fragModel.getScaffold().clone());

        // Add selected leaf fragments
        for (int rgId : selectionMap.keySet()) {
            int[] selectedIndexes = selectionMap.get(rgId);
            // An empty array selects every fragment. For example, 3 fragments give {0, 1, 2}.
            if (selectedIndexes.length == 0) {
                selectedIndexes = createIndentityArray(fragModel.getFragmentCount(rgId));
            }
            for (int index : selectedIndexes) {
                Molecule currentMol = fragModel.getFragments(rgId).get(index);
                addRGroupMember(fragModel, resultMolecule, rgId, currentMol);
                // Selected fragments are added unchanged. Removing them here stops them from also
                // being added as contracted parent fragments below.
                parentFragments.remove(currentMol);
            }
        }

        // Add parent fragments concatenated
        for (Molecule fragment : parentFragments) {
            String aliasStr = AbstractTeXDocument.escape(fragModel.getDisplayName(rGroupMap.get(fragment)));
            Molecule newFragment = FragmentContractor.contract(fragment, parentRGroupIds, aliasStr, fragModel.getBridgeIds());
            addRGroupMember(fragModel, resultMolecule, rGroupMap.get(fragment), newFragment);
        }

        // The root is marked only after all members are added, so only scaffold atoms carry the
        // mark.
        markScaffoldAtoms(resultMolecule);

        return resultMolecule;
    }

    private static int[] createIndentityArray(int length) {
        int[] result = new int[length];
        for (int i = 0; i < result.length; i++) {
            result[i] = i;
        }
        return result;
    }

    private static void addParentRGroup(FragmentModel model, Set<Integer> parentSet, int rgId) {
        if (model.isBridge(rgId)) {
            RgroupBridgeId bridgeId = model.getBridgeId(rgId);
            parentSet.add(bridgeId.getRgroupId1());
            parentSet.add(bridgeId.getRgroupId2());
        }
        parentSet.add(rgId);
    }

    private static void addRGroupMember(FragmentModel fragModel, RgMolecule resultMol, int rgId, Molecule fragment) {
        if (fragModel.isBridge(rgId)) {
            RgroupBridgeId bridgeId = fragModel.getBridgeId(rgId);
            resultMol.addRgroupBridgeMember(bridgeId, fragment.clone());
        } else {
            resultMol.addRgroup(rgId, fragment.clone());
        }
    }

    /**
     * Calculates how many compounds can be enumerated from the given RgMolecule.
     * 
     * @param rgMolecule RgMolecule which has been prepared for enumeration.
     * @return Number of enumerable compounds.
     */
    public static BigInteger calculateEnumerationCount(RgMolecule rgMolecule) throws ExpansionException {
        ExpansionCounter exp = new ExpansionCounter(rgMolecule);
        // Homology enumeration is off, as in initPlugin, so the count matches what
        // executeEnumeration can produce.
        exp.setEnumerateHomology(false);
        return exp.countExpansionsLarge();
    }

    /**
     * Executes the real enumeration of Markush fragments.
     * 
     * @param mol RgMolecule that is ready for enumeration.
     * @param limit Max number of enumerated molecules.
     * @param random Produce molecules in random order.
     * @return The list of enumerated molecules (can be less than the given limit).
     */
    public static List<Molecule> executeEnumeration(RgMolecule mol, int limit, boolean random) {
        MarkushEnumerationPlugin plugin = initPlugin(limit, random);
        MolFilter postFilter = initPostFilter();
        List<Molecule> result = new ArrayList();

        try {
            plugin.setMolecule(mol);
            plugin.run();

            // Stops at the limit or when the plugin runs out. Molecules rejected by the post
            // filter do not count toward the limit.
            for (Molecule nextMol = plugin.getNextStructure(); result.size() < limit && nextMol != null; nextMol = plugin.getNextStructure()) {
                if (postFilter.accept(nextMol)) {
                    postprocessEnumeratedMol(nextMol);
                    result.add(nextMol);
                }
            }
        } catch (PluginException e) {
            logger.log(Level.FINE, "Plugin failed.", e);
        } catch (IllegalArgumentException e) {
            logger.log(Level.FINE, "Enumeration failed.", e);
        }

        return result;
    }

    private static MarkushEnumerationPlugin initPlugin(int limit, boolean random) {
        MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
        plugin.setColoring(3);
        plugin.setAlignScaffold(true);
        plugin.setEnumerateHomology(false);
        plugin.setFilter(ValenceFilter.INSTANCE);
        plugin.setMaxStructureCount(limit * ENUM_LIMIT_FACTOR);
        if (random) {
            plugin.setRandomEnumeration();
        }
        return plugin;
    }

    private static MolFilter initPostFilter() {
        CompositeMolFilter postFilter = new CompositeMolFilter();
        postFilter.addFilter(new DuplicateFilter());
        postFilter.addFilter(new InfeasibleRingFilter());
        return postFilter;
    }

    private static void postprocessEnumeratedMol(Molecule mol) {
        // A partial clean and 2D fix run only when cleanUp reports a change. Scaffold marks must
        // still be present at this point.
        if (FragmentContractor.cleanUp(mol)) {
            partialClean(mol);
            Fixer2D.fixStructure(mol);
        }
        // Marks are removed only after partialClean, because that step reads them.
        removeScaffoldMarks(mol);
        MoleculeUtils.shiftSetSeq(mol);
    }
}
