package com.beldetia.markush.enumeration;

import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

public final class MarkushHBondAcceptorCalculator extends MarkushHBDACalculator {

    public MarkushHBondAcceptorCalculator(final Molecule mol) {
        this(mol, true);
    }

    public MarkushHBondAcceptorCalculator(final Molecule mol, boolean convertHomology) {
        super(mol, convertHomology);
    }

    @Override
    public double getBound(Molecule mol, BoundType type) {
        // For an RgMolecule only the root structure is evaluated.
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule) mol).getRoot();
        }

        // Markush structures get an estimate; plain structures get the plugin's exact acceptor
        // count.
        if (containsMarkushFeatures(mol)) {
            return estimateAcceptorCount(mol, type);
        }

        return runPlugin(mol).getAcceptorAtomCount();
    }

    @Override
    public double getMin() {
        // The scaffold's acceptor count is the lower bound.
        final Molecule scaffold = fragModel.getScaffold();

        // With query bonds in the scaffold, zero is returned.
        if (!containsQueryBond(scaffold)) {
            HBDAPlugin hbdaPlugin = runPlugin(scaffold);
            return hbdaPlugin.getAcceptorAtomCount();
        }

        return 0.0;
    }

    /**
     * Estimates the number of acceptor atoms of a Markush structure.
     *
     * @param mol the given molecule.
     *
     * @param bt Bound type (only MAX is estimated, otherwise zero is returned).
     *
     * @return the estimated number of acceptor atoms.
     *
     */
    private int estimateAcceptorCount(final Molecule mol, final BoundType bt) {
        int counter = 0;

        // Only MAX is estimated; any other bound type returns 0.
        if (bt == BoundType.MAX) {
            // Keep original copy intact.
            final Molecule workMol = mol.clone();
            handleListAtoms(workMol, bt);
            handleLinkNodes(workMol, bt);
            handleRepeatingUnits(workMol, bt);

            final Molecule firstEnumerated = getFirstEnumeratedStructure(workMol);
            counter = countDonorAcceptorAtoms(firstEnumerated);
            // Adds the cached R-group bounds.
            for (final MolAtom atom : firstEnumerated.getAtomArray()) {
                if (atom.getAtno() == MolAtom.RGROUP) {
                    // Each atom with atno 134 adds the cached bound of its R-group on top of the
                    // atoms counted directly.
                    counter += getRGroupCachedBound(atom.getRgroup(), bt);
                }
            }
        }

        return counter;
    }
}
