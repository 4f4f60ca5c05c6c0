/*
 * Cluster whose core is a copy of the given scaffold with its R atoms removed, while the original
 * scaffold is kept for building the fragment model and for the predefined R-group check. Both
 * acceptance and scoring come down to DecompositionChecker.hasFeasibleHit of that core against the
 * molecule.
 */
package com.beldetia.markush.composer;

import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;

/**
 * Cluster built around a fixed scaffold; molecules are accepted if they fit
 * the scaffold without its R-atoms.
 */
class ScaffoldCluster extends Cluster {

    final Molecule origScaffold;

    /**
     * Cloning before removal leaves stdScaffold, stored as origScaffold, with its R atoms.
     */
    ScaffoldCluster(MarkushComposerOptions options, Molecule stdScaffold) {
        super(removeRAtoms(stdScaffold), options);
        this.origScaffold = stdScaffold;
    }

    private static Molecule removeRAtoms(Molecule mol) {
        Molecule result = mol.clone();
        MoleculeUtils.removeRAtoms(result);
        return result;
    }

    /**
     * Incompatible molecules raise IllegalArgumentException.
     */
    @Override
    void add(Molecule mol) {
        if (!isCompatible(mol)) {
            throw new IllegalArgumentException("Incompatible molecule for this cluster.");
        }
        molecules.add(mol);
    }

    /**
     * All-or-nothing score: Integer.MAX_VALUE for a compatible molecule, -1 otherwise.
     */
    @Override
    int getScore(Molecule mol) {
        return isCompatible(mol) ? Integer.MAX_VALUE : -1;
    }

    private boolean isCompatible(Molecule mol) {
        return DecompositionChecker.hasFeasibleHit(core, mol, options);
    }

    @Override
    public boolean isTopLevel() {
        return true;
    }

    @Override
    public boolean hasPredifinedRGroups() {
        return MoleculeUtils.containsRAtom(origScaffold);
    }

    @Override
    ComposerFragmentModel createFragmentModel() {
        return ComposerUtils.createFragModelFromScaffold(origScaffold);
    }

    @Override
    RGroupContext getRGroupContext() {
        return RGroupContext.EMPTY;
    }
}
