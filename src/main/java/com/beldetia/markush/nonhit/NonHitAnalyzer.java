/*
 * Finds the structure shared by a Markush structure and a compound. The Markush is preprocessed
 * into an overlap fragment model once and cached until setMarkush replaces it. Each analyze call
 * builds a non-hit tree against the current compound, reduces it to a fragment model and
 * enumerates one structure from it, stripped of R-atoms and explicit hydrogens.
 */
package com.beldetia.markush.nonhit;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.overlap.OverlapFragmentModel;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class which compares a Markush structure with a compound and returns
 * the common substructure of the two.
 */
public final class NonHitAnalyzer {

    private final static Logger logger = Logger.getLogger(NonHitAnalyzer.class
            .getName());

    private Molecule markush;
    private OverlapFragmentModel fragModel;
    private Molecule compound;

    public NonHitAnalyzer() {
        LicenseHandler.getInstance().checkLicense("Markush Editor");
    }

    public void setMarkush(RgMolecule markush) {
        this.markush = markush;
        // Dropping the cached model makes the next analyze call preprocess the new Markush.
        this.fragModel = null;
    }

    public void setCompound(Molecule compound) {
        // The cached model is kept, since preprocessing uses only the Markush.
        this.compound = compound;
    }

    /**
     * Compares the Markush structure with the compound.
     *
     * @return A {@link Molecule} which represents the maximal intersection
     *         between the Markush structure and the compound structure.
     * @throws SearchException
     *             if the result cannot be enumerated
     */
    public Molecule analyze() throws SearchException {
        if (fragModel == null) {
            // Preprocessed lazily, so several compounds can be analyzed against one Markush with a
            // single transformation.
            fragModel = NonHitInputPreprocessor.transformQuery(markush);
        }

        NonHitTree tree = new NonHitTree(fragModel, compound);
        tree.build();

        FragmentModel result = tree.createReducedFragmentModel();

        // produce debug info
        if (logger.isLoggable(Level.FINE)) {
            // The guard skips building the tree dump and the export when FINE is off.
            logger.log(Level.FINE, "Non-hit tree:\n" + tree);
            try {
                // An export failure only loses this debug line; the result is still returned.
                logger.log(Level.FINE,
                        "Common substructure:\n"
                                + MolExporter.exportToFormat(
                                        result.getMarkush(),
                                        "mrv"));
            } catch (IOException e) {
            }
        }

        return getCommonStructure(result);
    }

    // remove the R-atoms left in the enumerated structure
    private static void removeRAtoms(Molecule mol) {
        // Going from the last index down keeps unvisited indices valid while atoms are removed.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);

            if (atom.getAtno() == MolAtom.RGROUP) {
                mol.removeAtom(i);
            }

        }
    }

    /**
     * Uses only the first enumerated structure, with homology enumeration off; an empty
     * enumeration becomes a SearchException without a cause, and any other failure becomes one
     * wrapping its cause.
     */
    public Molecule getCommonStructure(FragmentModel fragModel)
            throws SearchException {
        try {
            MarkushEnumeratorFactory enumFactory = new MarkushEnumeratorFactory();

            enumFactory.setEnumerateHomology(false);
            MolEnumerator enumerator = enumFactory.createEnumerator(fragModel
                    .getMarkush());

            Molecule structure = enumerator.nextElement();
            removeRAtoms(structure);
            Hydrogenize.convertExplicitHToImplicit(structure);

            return structure;

        } catch (NoSuchElementException e) {
            throw new SearchException("Non-hit result cannot be enumerated.");
        } catch (Exception e) {
            throw new SearchException(
                    "Error during the enumeration of non-hit result.", e);
        }
    }
}
