/*
 * Collects hit targets for atom pairs that the electron-flow placement validators accept in the
 * document's main molecule. collectTargets picks the validator query from how many source atoms
 * were given at construction. asHitables then wraps each returned pair in an atom-pair target, and
 * every target gets the same weights array. A null source, or a source count the switch does not
 * handle, yields an empty collection.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.util.EFlowPlacementValidators;

import java.util.ArrayList;
import java.util.Collection;

public class AtomPairCollector implements TargetCollector {

    /**
     * Zero atoms ask for valid source pairs; one atom, or two atoms read as the bond between them,
     * ask for valid sink pairs.
     */
    private MolAtom[] source;
    private double[] weights;

    public AtomPairCollector(double[] weights, MolAtom... source) {
        this.weights = weights;
        this.source = source;
    }

    @Override
    public Collection<Hitable> collectTargets(MDocument doc,
            MolPainterTransformations transformations) {
        // The main molecule graph is cast to Molecule, so a graph of another type fails here with
        // a ClassCastException.
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        MolAtom[][] validPairs;
        if (source != null) {
            switch (source.length) {
            case 0:
                validPairs = EFlowPlacementValidators.getValidSourceAtomPairs(
                        mol);
                break;
            case 1:
                validPairs = EFlowPlacementValidators.getValidSinkAtomPairs(mol,
                                                                            source[0]);
                break;
            case 2:
                // Two source atoms are reduced to the bond joining them, and sink pairs are looked
                // up for that bond rather than for either atom.
                validPairs = EFlowPlacementValidators.getValidSinkAtomPairs(mol,
                                                                            source[0].getBondTo(
                                                                                    source[1]));
                break;
            default:
                // Three or more source atoms match no validator query, so no targets are produced.
                validPairs = new MolAtom[0][];
                break;
            }
        } else {
            validPairs = new MolAtom[0][];
        }
        return asHitables(validPairs, transformations);
    }

    private Collection<Hitable> asHitables(MolAtom[][] validPairs,
            MolPainterTransformations transformations) {
        Collection<Hitable> result = new ArrayList<Hitable>();
        // Each inner array is treated as a pair: only elements 0 and 1 are read.
        for (MolAtom[] pair : validPairs) {
            Hitable h = ChemicalTargets.atomPairTarget(pair[0], pair[1],
                                                       transformations, weights);
            result.add(h);
        }
        return result;
    }

}
