/*
 * Sorts input molecules into those the composer accepts and those it rejects, keeping rejected
 * ones in three lists by reason. check resets every list, then tests each molecule in order:
 * unsupported features first, then more than one fragment, then, when strict checking is on with a
 * non-empty scaffold, whether the scaffold maps onto it. checkMolecules turns any rejection into a
 * MarkushComposerException. checkScaffold separately rejects scaffolds with defined R-groups,
 * several fragments, S-groups, query atoms other than list and R-group atoms, or homology pseudo
 * atoms.
 */
package com.beldetia.markush.composer;

import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.markush.util.MoleculeUtils;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MarkushComposerInputChecker {

    private final Collection<Molecule> molecules;
    private final MarkushComposerOptions options;
    private final Molecule scaffold;
    private final boolean strictScaffoldChecking;

    /**
     * These lists hold the results of the latest check; init clears them at each call, and the
     * getters return the lists themselves, so a later check overwrites what callers hold.
     */
    private final List<Molecule> composerInput = new ArrayList<Molecule>();
    private final List<Molecule> unsupportedFeautre = new ArrayList<Molecule>();
    private final List<Molecule> multipleFragment = new ArrayList<Molecule>();
    private final List<Molecule> nonMatchingScaffold = new ArrayList<Molecule>();

    /**
     * Built in init only for a non-empty scaffold; fragModel stays null unless the scaffold
     * defines R-groups.
     */
    private ScaffoldCluster scaffoldCluster;
    private ComposerFragmentModel fragModel;

    public static void checkMolecules(Collection<Molecule> molecules, MarkushComposerOptions options, Molecule scaffold)
            throws MarkushComposerException {
        if (molecules == null || molecules.isEmpty()) {
            throw new MarkushComposerException("Empty input list.");
        }

        // Strict scaffold checking is on whenever a scaffold is passed, so every molecule must
        // match it.
        MarkushComposerInputChecker checker = new MarkushComposerInputChecker(molecules, options, scaffold, scaffold != null);

        checker.check();
        // Only the first non-empty rejection list in this order is reported, so input that has
        // both unsupported features and multiple fragments reports the features.
        if (!checker.getStructuresWithUnsupportedFeatures().isEmpty()) {
            throw new MarkushComposerException("Input molecules contain unsupported features.");
        }
        if (!checker.getStructuresWithMultipleFragments().isEmpty()) {
            throw new MarkushComposerException("Only one fragment is allowed in input molecules.");
        }
        if (!checker.getStructuresNotMatchingTheScaffold().isEmpty()) {
            throw new MarkushComposerException("Not all molecules contains the predifined scaffold as substructure.");
        }

    }

    public static void checkScaffold(Molecule scaffold) throws MarkushComposerException {
        if (scaffold instanceof RgMolecule && ((RgMolecule) scaffold).getRgroupCount() != 0) {
            throw new MarkushComposerException("Defined R-groups are not allowed in the predifined scaffold.");
        }
        if (scaffold.getFragCount(1) > 1) {
            throw new MarkushComposerException("Only one fragment is allowed in the predifined scaffold.");
        }
        if (scaffold.getSgroupCount() > 0) {
            throw new MarkushComposerException("S-groups are not allowed in the predifined scaffold.");
        }

        for (MolAtom atom : scaffold.getAtomArray()) {
            // List and R-group atoms are tolerated even though they are query atoms; any other
            // query atom fails.
            if (atom.isQuery() && atom.getAtno() != MolAtom.LIST && atom.getAtno() != MolAtom.RGROUP) {
                throw new MarkushComposerException("Query atoms are not allowed in the predifined scaffold.");
            }
            // Only pseudo atoms whose alias is a homology name are rejected here.
            if (atom.isPseudo() && HomologyUtil.isHomology(atom.getAliasstr())) {
                throw new MarkushComposerException("Homology groups are not allowed in the predifined scaffold.");
            }
        }
    }


    /**
     * Without a scaffold, no scaffold matching is done.
     */
    public MarkushComposerInputChecker(Collection<Molecule> molecules, MarkushComposerOptions options) {
        this(molecules, options, null, false);
    }

    public MarkushComposerInputChecker(Collection<Molecule> molecules, MarkushComposerOptions options, Molecule scaffold,
                                       boolean strictScaffoldChecking) {
        Preconditions.checkNotNull(molecules);
        Preconditions.checkNotNull(options);
        this.molecules = molecules; //be aware of the Mols can be changed!
        this.options = options;
        this.scaffold = scaffold;
        this.strictScaffoldChecking = strictScaffoldChecking;
    }

    /**
     * Returns the same list that getValidStructures gives later.
     */
    public List<Molecule> check() {
        init();

        for (Molecule mol : molecules) {
            if (checkInput(mol)) {
                composerInput.add(mol);
            }
        }

        return composerInput;
    }

    public List<Molecule> getValidStructures() {
        return composerInput;
    }

    public List<Molecule> getStructuresWithUnsupportedFeatures() {
        return unsupportedFeautre;
    }

    public List<Molecule> getStructuresWithMultipleFragments() {
        return multipleFragment;
    }

    public List<Molecule> getStructuresNotMatchingTheScaffold() {
        return nonMatchingScaffold;
    }

    /**
     * Each rejected molecule is counted once, since checkInput files it under the first failing
     * reason only.
     */
    public int getIgnoredStructureCount() {
        return unsupportedFeautre.size() + multipleFragment.size() + nonMatchingScaffold.size();
    }


    private void init() {
        composerInput.clear();
        unsupportedFeautre.clear();
        multipleFragment.clear();
        nonMatchingScaffold.clear();

        // A null or empty scaffold skips cluster creation, and isMatching is then never reached,
        // because checkInput tests hasValidScaffold first.
        if (hasValidScaffold()) {
            scaffoldCluster = new ScaffoldCluster(options, ComposerUtils.getStandardizedScaffold(scaffold));
            fragModel = scaffoldCluster.hasPredifinedRGroups() ? scaffoldCluster.createFragmentModel() : null;
        }
    }

    /**
     * Returns true only when every test passes; a rejected molecule goes into exactly one
     * rejection list.
     */
    private boolean checkInput(Molecule mol) {
        if (containsUnsupportedFeature(mol)) {
            unsupportedFeautre.add(mol);
            return false;
        }

        if (mol.getFragCount(1) > 1) {
            multipleFragment.add(mol);
            return false;
        }

        if (hasValidScaffold() && strictScaffoldChecking && !isMatching(mol)) {
            nonMatchingScaffold.add(mol);
            return false;
        }

        return true;
    }

    private boolean hasValidScaffold() {
        return scaffold != null && !scaffold.isEmpty();
    }


    private boolean isMatching(Molecule mol) {
        // Standardization works on a clone, so the caller's molecule is not altered by this check.
        Molecule tagetMol = mol.clone();
        ComposerUtils.standardizeInputMol(tagetMol);

        // Without predefined R-groups any feasible core hit suffices. With them, a hit counts only
        // if its decomposition can be assigned to the scaffold's fragment model; if the first of
        // three hits fails, the next one is tried.
        if (!scaffoldCluster.hasPredifinedRGroups()) {
            return DecompositionChecker.hasFeasibleHit(scaffoldCluster.getCore(), tagetMol, options);
        }

        List<int[]> feasibleHits = DecompositionChecker.findFeasibleHits(scaffoldCluster.getCore(), tagetMol, options);

        for (int[] hit : feasibleHits) {
            DecompositionModel decompModel = new DecompositionModel(tagetMol, hit);
            if (DecompositionAssignment.assign(decompModel, fragModel, options).isFeasible()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Any one of these features rejects the molecule; superatom groups are the only S-groups
     * tolerated.
     */
    private static boolean containsUnsupportedFeature(Molecule mol) {
        return mol instanceof RgMolecule
                || mol.isQuery() // query atom or bond is included in the molecule, this are not allowed for the Markush composer!
                || mol.isReaction()
                || MoleculeUtils.containsAtom(mol, MolAtom.PSEUDO)
                || MoleculeUtils.containsAtom(mol, MolAtom.RGROUP_ATTACHMENT)
                || containsUnsupportedSGroup(mol);
    }

    /**
     * A molecule without S-groups returns false.
     */
    private static boolean containsUnsupportedSGroup(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (!(sg instanceof SuperatomSgroup)) {
                return true;
            }
        }
        return false;
    }

}
