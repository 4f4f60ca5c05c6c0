/*
 * Holds shared search option sets and helpers that standardize input molecules, map hit indexes
 * and build fragment models from scaffolds.
 */
package com.beldetia.markush.composer;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.util.moleculeutil.MergeUtil;

import com.beldetia.markush.util.MoleculeUtils;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.SssSearchOptions;

import java.util.Arrays;

final class ComposerUtils {

    static final McsSearchOptions DEFAULT_MCS_OPTIONS;
    static final McsSearchOptions SIMILARITY_MCS_OPTIONS;
    static final SssSearchOptions DEFAULT_SSS_OPTIONS;

    static {
        // A single builder is reused. DEFAULT_MCS_OPTIONS is built before the later changes, and
        // SIMILARITY_MCS_OPTIONS inherits every setting above except connected mode and ring
        // handling.
        McsSearchOptions.Builder mcsOptsBuilder = new McsSearchOptions.Builder();
        mcsOptsBuilder.exactQueryAtomMatching(true);
        mcsOptsBuilder.exactQueryBondMatching(true);
        mcsOptsBuilder.chargeMatching(true);
        mcsOptsBuilder.isotopeMatching(true);
        mcsOptsBuilder.radicalMatching(true);
        mcsOptsBuilder.connectedMode(true);
        mcsOptsBuilder.ringHandlingMode(RingHandlingMode.KEEP_RINGS);
        DEFAULT_MCS_OPTIONS = mcsOptsBuilder.build();

        mcsOptsBuilder.connectedMode(false);
        mcsOptsBuilder.ringHandlingMode(RingHandlingMode.MATCH_RING_BONDS);
        SIMILARITY_MCS_OPTIONS = mcsOptsBuilder.build();

        // The substructure options start from settings compatible with the default MCS options,
        // then relax exact query matching and turn on order sensitivity.
        SssSearchOptions baseSssOptions = McsSearchUtil.createCompatibleSssSearchOptions(DEFAULT_MCS_OPTIONS);
        SssSearchOptions.Builder sssOptsBuilder = new SssSearchOptions.Builder(baseSssOptions);
        sssOptsBuilder.exactQueryAtomMatching(false);
        sssOptsBuilder.exactQueryBondMatching(false);
        sssOptsBuilder.orderSensitive(true);
        DEFAULT_SSS_OPTIONS = sssOptsBuilder.build();
    }


    private ComposerUtils() {

    }


    /**
     * Edits mol in place, converting explicit hydrogens to implicit ones, then aromatizing, then
     * ungrouping S-groups.
     */
    static void standardizeInputMol(Molecule mol) {
        Hydrogenize.convertExplicitHToImplicit(mol);
        mol.aromatize();
        ungroupSGroups(mol);
    }


    private static void ungroupSGroups(Molecule mol) {
        mol.setGUIContracted(true);
        mol.ungroupSgroups();
    }


    /**
     * Returns null for null input, and otherwise aromatizes a clone so the caller's scaffold is
     * left unchanged.
     */
    static Molecule getStandardizedScaffold(Molecule scaffold) {
        if (scaffold == null) {
            return null;
        }

        Molecule stdScaffold = scaffold.clone();
        stdScaffold.aromatize();
        return stdScaffold;
    }


    /**
     * Inverts an index map. For example, hitMap {2, 0} with targetAtomCount 3 gives {1, -1, 0};
     * target atoms without a hit stay -1. Values in hitMap must be valid target indexes.
     */
    static int[] calculateReverseHitMap(int[] hitMap, int targetAtomCount) {
        int[] result = new int[targetAtomCount];
        Arrays.fill(result, -1);

        for (int i = 0; i < hitMap.length; i++) {
            result[hitMap[i]] = i;
        }

        return result;
    }


    static ComposerFragmentModel createFragModelFromScaffold(Molecule scaffold) {
        if (!MoleculeUtils.containsRAtom(scaffold)) {
            return new ComposerFragmentModel(scaffold);
        }

        // If the scaffold contains any R-atom (e.g. [R2]),
        // it is not allowed as the core of the ComposerFragmentModel object,
        // because [R2] is considered as a valid Rgroup occurrence.
        // Therefore it has to be converted to [#0].
        Molecule clone = scaffold.clone();

        // Each R atom is merged with a newly added atom whose atomic number is 0. The clone, not
        // the caller's scaffold, is modified.
        for (MolAtom rAtom : MoleculeUtils.collectRAtoms(clone)) {
            MolAtom newAtom = new MolAtom(0);
            clone.add(newAtom);
            MergeUtil.mergeAtoms(newAtom, rAtom, true);
        }

        return new ComposerFragmentModel(clone);
    }
}
