/*
 * Grows a cluster one molecule at a time, replacing its core with a common substructure onto which
 * every stored molecule and the new one can still be decomposed. Both getScore and add go through
 * calculateNewCore. It runs maximum common substructure searches on the context-transformed core
 * and molecule, strips atoms that conflict with any member, and returns an empty core when the
 * result falls below minCoreSize. The add method then stores the molecule with its transformed
 * form, so molecules and transformedMols stay index-parallel. The constructor seeds the core with
 * the first molecule itself.
 */
package com.beldetia.markush.composer;

import beldetia.core.calculations.BondClassifier;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.google.common.primitives.Ints;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Responsible for storing and processing of a single cluster.
 */
final class ComposerCluster extends Cluster {

    /**
     * Shared empty sentinel for a rejected core; callers detect it with isEmpty in setCore and
     * getScore.
     */
    private static final Molecule INVALID_CORE = new Molecule();
    private static final McsSearchOptions FUZZY_MCS_SEARCH_OPTION = initFuzzyMcsOptions();

    /**
     * Core after context.transform, kept in step with core by setCore.
     */
    Molecule transformedCore;

    final boolean topLevel;
    final RGroupContext context;
    final int attachmentCount;
    /**
     * Lower bound on core atom count, counting attachment atoms when nested; candidates below it
     * are rejected.
     */
    final int minCoreSize;
    /**
     * Transformed form of each entry in molecules, same index and order.
     */
    final List<Molecule> transformedMols;


    ComposerCluster(Molecule mol, MarkushComposerOptions options, RGroupContext context) {
        super(mol, options);

        this.context = context;
        // An empty R-group context marks a cluster built from whole input molecules rather than
        // from R-group fragments.
        this.topLevel = context.isEmpty();
        this.attachmentCount = MoleculeUtils.getAttachmentAtomCount(mol);
        // For example, with a nesting minimum of 3 and a fragment carrying 2 attachment atoms,
        // minCoreSize is 5.
        this.minCoreSize = topLevel ? options.getMinCommonSizeForScaffold()
                                    : options.getMinCommonSizeForRGroupNesting() + attachmentCount;

        this.transformedMols = new ArrayList<Molecule>();

        // The first molecule becomes the whole core, so its attachment atoms are part of the
        // starting core.
        setCore(mol);
        store(mol);
    }


    /**
     * Adds a molecule to this cluster (applies clustering on this molecule)
     *
     * @param mol molecule to add
     * @throws IllegalArgumentException if compound cannot be added to this cluster
     */
    @Override
    void add(Molecule mol) {
        // The core is replaced before the molecule is stored, so a rejected molecule throws and
        // leaves both lists unchanged.
        setCore(calculateNewCore(mol));
        store(mol);
    }


    private void setCore(Molecule newCore) {
        // An empty core is how calculateNewCore signals incompatibility, turned here into an
        // exception.
        if (newCore.isEmpty()) {
            throw new IllegalArgumentException("Incompatible molecule for this cluster.");
        }

        this.core = newCore;
        this.transformedCore = context.transform(newCore);
    }


    private void store(Molecule mol) {
        molecules.add(mol);
        transformedMols.add(context.transform(mol));
    }


    /**
     * Returns the score of the molecule
     *
     * @param mol molecule to be scored
     * @return score (-1 if compound is not compatible with this cluster)
     */
    @Override
    int getScore(Molecule mol) {
        // The score is the atom count of the core the cluster would have after adding mol. For
        // example, a 9-atom resulting core scores 9 and a rejected one scores -1.
        Molecule newCore = calculateNewCore(mol);
        return newCore.isEmpty() ? -1 : newCore.getAtomCount();
    }


    @Override
    boolean isTopLevel() {
        return topLevel;
    }


    @Override
    boolean hasPredifinedRGroups() {
        return false;
    }


    @Override
    ComposerFragmentModel createFragmentModel() {
        throw new UnsupportedOperationException();
    }


    /**
     * Returns either the unchanged core, a newly computed core, or INVALID_CORE. When both sides
     * contain ring bonds, it first tries an MCS on terminal-stripped copies, which keeps ring
     * systems. If that loses ring bonds, it tries a fuzzy search without atom type matching. If
     * the result is still below minCoreSize, it falls back to an MCS of the full structures. The
     * candidate is finally pruned against all members.
     */
    Molecule calculateNewCore(Molecule mol) {
        if (!canBeCompatible(mol)) {
            return INVALID_CORE;
        }

        Molecule transformedMol = context.transform(mol);

        // Shortcut used only once the cluster holds at least two molecules: the existing core is
        // kept when it still yields a feasible hit on the new molecule.
        if (checkCurrentCore(transformedMol)) {
            return core;
        }

        Molecule coreCandidate = INVALID_CORE;

        // The common core can hold at most as many ring bonds as the poorer side; for example, 12
        // ring bonds in the core and 6 in the molecule give 6.
        int maxCoreRingBondCount = Math.min(BondClassifier.getRingBondCount(transformedCore),
                                            BondClassifier.getRingBondCount(transformedMol));

        if (maxCoreRingBondCount > 0) {
            // Clones are stripped, because removeTerminalAtoms edits its argument and the stored
            // transformed core must stay intact.
            Molecule reducedCore = removeTerminalAtoms(transformedCore.clone());
            Molecule reducedMol = removeTerminalAtoms(transformedMol.clone());

            coreCandidate = calculateCoreCandidate(reducedCore, reducedMol);
            int ringBondCount = BondClassifier.getRingBondCount(coreCandidate);

            // Fewer ring bonds than the achievable maximum means the exact match broke a ring, so
            // a match that ignores atom types is attempted.
            if (ringBondCount < maxCoreRingBondCount) {
                Molecule fuzzyCoreCandidate = calculateFuzzyCoreCandidate(reducedCore, reducedMol, ringBondCount);
                if (fuzzyCoreCandidate != null) {
                    coreCandidate = fuzzyCoreCandidate;
                }
            }
        }

        // This also covers the ring-free case, where coreCandidate is still the empty sentinel
        // with zero atoms.
        if (coreCandidate.getAtomCount() < minCoreSize) {
            coreCandidate = calculateCoreCandidate(transformedCore, transformedMol);
        }

        // After pruning, the candidate is a valid decomposition core for all stored molecules as
        // well as the new one.
        coreCandidate = convertToCompatibleCore(coreCandidate, transformedMol);

        context.removeDummyBonds(coreCandidate);

        // Checked again because dummy bond removal and pruning may have shrunk the candidate.
        return coreCandidate.getAtomCount() >= minCoreSize ? coreCandidate : INVALID_CORE;
    }


    private boolean canBeCompatible(Molecule mol) {
        return core.getAtomCount() >= minCoreSize && mol.getAtomCount() >= minCoreSize;
    }


    private boolean checkCurrentCore(Molecule transformedMol) {
        return molecules.size() > 1 && DecompositionChecker.hasFeasibleHit(transformedCore, transformedMol, options);
    }


    private Molecule calculateCoreCandidate(Molecule mol1, Molecule mol2) {
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(ComposerUtils.DEFAULT_MCS_OPTIONS);
        mcs.setMolecules(mol1, mol2);

        // Only the first MCS result is used, and the core is taken as the matched part of mol1.
        Molecule candidate = getMatchingQuerySubstructure(mol1, mcs.nextResult());
        ensureAttachmentPoints(candidate);
        return candidate;
    }


    private Molecule calculateFuzzyCoreCandidate(Molecule mol1, Molecule mol2, int currentRingBondCount) {
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(FUZZY_MCS_SEARCH_OPTION);
        mcs.setMolecules(mol1, mol2);

        McsSearchResult mcsResult = mcs.nextResult();

        // The fuzzy result is used only if it strictly gains ring bonds over the exact one;
        // otherwise null tells the caller to keep the exact candidate.
        int ringBondCount = BondClassifier.getRingBondCount(mcsResult.getAsMolecule());
        if (ringBondCount <= currentRingBondCount) {
            return null;
        }

        // The matched parts are taken from both sides because, with atom types ignored, they may
        // differ in elements.
        Molecule reducedMol1 = getMatchingQuerySubstructure(mol1, mcsResult);
        Molecule reducedMol2 = getMatchingTargetSubstructure(mol2, mcsResult);

        removeTerminalAtoms(reducedMol1);
        removeTerminalAtoms(reducedMol2);

        // The two differing substructures are passed to the list-atom heuristic; only a single
        // returned molecule is accepted as a core.
        ListAtomHeuristic listAtomHeur = new ListAtomHeuristic(options, topLevel);
        List<Molecule> list = listAtomHeur.run(Arrays.asList(reducedMol1, reducedMol2));

        if (list.size() > 1) {
            return null;
        }

        Molecule candidate = list.get(0);
        ensureAttachmentPoints(candidate);
        return candidate;
    }


    public static Molecule getMatchingQuerySubstructure(Molecule query, McsSearchResult mcsResult) {
        return McsSearchUtil.getMatchingSubstructure(query, mcsResult.getAtomMapping(), mcsResult.getBondMapping());
    }


    public static Molecule getMatchingTargetSubstructure(Molecule target, McsSearchResult mcsResult) {
        return McsSearchUtil.getMatchingSubstructure(target,
                                                     mcsResult.getAtomReverseMapping(),
                                                     mcsResult.getBondReverseMapping());
    }


    /**
     * Edits mol in place and returns it. The method repeatedly removes atoms with at most one
     * bond, except attachment atoms, until none remain. For example, on a ring carrying a
     * three-carbon chain, the chain end goes first, then each carbon it exposes, stopping at the
     * ring atom, which still has two bonds.
     */
    static Molecule removeTerminalAtoms(Molecule mol) {
        Queue<MolAtom> removableAtoms = new ArrayDeque<MolAtom>();

        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (isTerminalAtomToBeRemoved(atom)) {
                removableAtoms.add(atom);
            }
        }

        while (!removableAtoms.isEmpty()) {
            MolAtom atom = removableAtoms.remove();

            // The sole neighbour is read before removal, because removing the atom also removes
            // its bond.
            MolAtom ligand = atom.getBondCount() > 0 ? atom.getLigand(0) : null;

            mol.removeAtom(atom);

            // The neighbour may have become terminal through this removal; the contains check
            // stops it from being queued twice.
            if (ligand != null && isTerminalAtomToBeRemoved(ligand) && !removableAtoms.contains(ligand)) {
                removableAtoms.add(ligand);
            }
        }

        return mol;
    }


    // Atoms with atomic number 138 are kept as they carry attachment points
    private static boolean isTerminalAtomToBeRemoved(MolAtom atom) {
        return atom.getBondCount() <= 1 && atom.getAtno() != MolAtom.RGROUP_ATTACHMENT;
    }


    /**
     * Adds an unbonded attachment atom for every order from 1 to attachmentCount that is missing.
     * For example, with attachmentCount 3 and orders 1 and 3 present, only order 2 is added.
     * Existing orders must lie in 1..attachmentCount, because they index the array directly.
     */
    void ensureAttachmentPoints(Molecule newCore) {
        List<MolAtom> attAtoms = MoleculeUtils.collectAttachmentAtoms(newCore);
        if (attAtoms.size() < attachmentCount) {
            // Sized attachmentCount + 1, so index 0 is unused and orders index the array directly.
            boolean[] attAtomsPresent = new boolean[attachmentCount + 1];

            for (MolAtom attAtom : attAtoms) {
                attAtomsPresent[attAtom.getRgroupAttachmentPointOrder()] = true;
            }

            for (int order = 1; order <= attachmentCount; order++) {
                if (!attAtomsPresent[order]) {
                    MolAtom atom = new MolAtom(MolAtom.RGROUP_ATTACHMENT);
                    atom.setRgroupAttachmentPointOrder(order);
                    newCore.add(atom);
                }
            }
        }
    }


    /**
     * The parameter shadows the field and is edited in place. Each pass checks the core against
     * every stored transformed molecule plus the new one, and removes atoms that conflict.
     */
    private Molecule convertToCompatibleCore(Molecule transformedCore, Molecule transformedMol) {
        if (transformedCore.getAtomCount() < minCoreSize) {
            return INVALID_CORE;
        }

        List<Molecule> targetMolecules = new ArrayList<Molecule>(transformedMols);
        targetMolecules.add(transformedMol);

        int current = 0;
        while (current < targetMolecules.size()) {
            Molecule targetMol = targetMolecules.get(current);
            Set<Integer> conflictingAtoms = DecompositionChecker.findConflictingAtoms(transformedCore,
                                                                                      targetMol,
                                                                                      options);

            if (!conflictingAtoms.isEmpty()) {
                removeConflictingAtoms(transformedCore, conflictingAtoms);

                if (transformedCore.getAtomCount() < minCoreSize) {
                    return INVALID_CORE;
                }

                // Removing atoms can create new conflicts with molecules already checked, so the
                // scan restarts from the first one. It ends because each restart follows a strict
                // shrink of the core or returns INVALID_CORE.
                current = 0;
            } else {
                current++;
            }
        }

        // Terminal atoms are trimmed only when a ring remains, so ring-free chain cores keep their
        // ends.
        if (BondClassifier.hasRing(transformedCore)) {
            removeTerminalAtoms(transformedCore);
        }

        keepLargestComponent(transformedCore);
        ensureAttachmentPoints(transformedCore);

        return transformedCore;
    }


    /**
     * Ring membership is recorded before any removal. When a ring atom is deleted, the rest of any
     * ring it broke can then be found and removed as well.
     */
    private static void removeConflictingAtoms(Molecule transformedCore, Set<Integer> conflictingAtoms) {
        Set<MolAtom> origRingAtoms = getRingAtoms(transformedCore);

        boolean ringAtomRemoved = false;
        int[] atomIndexes = Ints.toArray(conflictingAtoms);
        // Indexes are removed in descending order, so each removal leaves the lower indexes still
        // to be removed valid.
        Arrays.sort(atomIndexes);

        for (int i = atomIndexes.length - 1; i >= 0; i--) {
            int idx = atomIndexes[i];
            if (origRingAtoms.contains(transformedCore.getAtom(idx))) {
                ringAtomRemoved = true;
            }
            transformedCore.removeAtom(idx);
        }

        if (ringAtomRemoved) {
            removeBrokenRings(transformedCore, origRingAtoms);
        }
    }


    private static void keepLargestComponent(Molecule mol) {
        // Counts atoms per component id and removes every atom outside the largest component. On a
        // tie, Ints.indexOf picks the lowest component id. Atoms are removed from the last index
        // down, so the remaining entries of compIds still match atom indexes.
        int compCount = mol.getFragCount(0);
        if (compCount > 1) {
            int[] compIds = mol.getFragIds(0);
            int[] compSize = new int[compCount];

            for (int c : compIds) {
                compSize[c]++;
            }

            int largestCompId = Ints.indexOf(compSize, Ints.max(compSize));

            for (int i = compIds.length - 1; i >= 0; i--) {
                if (compIds[i] != largestCompId) {
                    mol.removeAtom(i);
                }
            }
        }
    }


    /**
     * Removes atoms that were ring atoms before pruning but are not now. For example, deleting one
     * atom of a six-membered ring leaves five chain atoms, and all five are removed.
     */
    private static void removeBrokenRings(Molecule mol, Set<MolAtom> origRingAtoms) {
        Set<MolAtom> ringAtoms = getRingAtoms(mol);

        // Remove atoms from broken rings
        for (MolAtom atom : origRingAtoms) {
            // The second condition skips atoms that are no longer in the molecule
            if (!ringAtoms.contains(atom) && mol.indexOf(atom) != -1) {
                mol.removeAtom(atom);
            }
        }
    }


    private static Set<MolAtom> getRingAtoms(Molecule mol) {
        BondClassifier classifier = new BondClassifier();
        classifier.classify(mol);

        Set<MolAtom> result = new HashSet<MolAtom>();

        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (classifier.isRingAtom(i)) {
                result.add(mol.getAtom(i));
            }
        }
        return result;
    }


    @Override
    RGroupContext getRGroupContext() {
        return context;
    }


    private static McsSearchOptions initFuzzyMcsOptions() {
        // Copies the default MCS settings and changes only atom type matching, so elements may
        // differ across the match.
        McsSearchOptions.Builder builder = new McsSearchOptions.Builder(ComposerUtils.DEFAULT_MCS_OPTIONS);
        builder.atomTypeMatching(false);
        return builder.build();
    }

}
