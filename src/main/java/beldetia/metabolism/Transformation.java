/*
 * Runs a Reactor as a Callable task so that a thread pool can apply one reaction to one reactant.
 * call keeps invoking react until it returns null, gathers every product, then dearomatizes each
 * one and tags it with the reaction ID. The overridden react delegates to the parent Reactor, then
 * stores on each product, under Parent Site, the indexes of the reactant atoms changed in forming
 * it, using the reaction map. A reactant has to be set before call runs; the enumerator does this
 * with setReactant.
 */
package beldetia.metabolism;

import beldetia.marvin.io.MPropHandler;
import beldetia.reaction.AtomIdentifier;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.reaction.ReactorUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Transformation extends Reactor 
        implements Callable<List<Molecule>> {

    private static final long serialVersionUID = 141599463133976705L;

    @Override
    public List<Molecule> call() throws ReactionException {
        List<Molecule> result = new ArrayList<>();
        Molecule[] products;
        // A null result from react ends the loop; each non-null array adds all of its products.
        while ((products = react()) != null) {
            result.addAll(Arrays.asList(products));
        }
        for (Molecule mol : result) {
            mol.dearomatize();
            mol.setProperty(MetabolizerConstants.KEY_REACTIONID, getReactionID());
        }
        return result;
    }

    /**
     * Adds the changed parent atom indexes to the resulting products.
     */
    @Override
    public Molecule[] react() throws ReactionException {
        Molecule[] products = super.react();
        if (products != null) {
            boolean minors[] = new boolean[products.length];
            for (int i = 0; i < products.length; i++) {
                Molecule mol = products[i];
                String value = MPropHandler.convertToString(
                        mol.properties(), "CXN_REACTOR_MINOR_PRODUCT");
                minors[i] = (value != null && "true".equalsIgnoreCase(value));
            }
            Molecule[] reactants = getReactants();
            Map<MolAtom, AtomIdentifier> map = super.getReactionMap();
            // A single-element array reused for each product, so the changed atoms are collected
            // for that one product rather than across all of them.
            Molecule mols[] = new Molecule[1];
            for (Molecule mol : products) {
                mols[0] = mol;
                List<AtomIdentifier> patoms = ReactorUtil.collectChangedProductAtoms(map, reactants, mols);
                List<AtomIdentifier> ratoms = ReactorUtil.collectChangedReactantAtoms(map, reactants, mols, patoms);
                int[] atoms = new int[ratoms.size()];
                for (int i = 0; i < ratoms.size(); i++) {
                    // The stored values are atom indexes, which give each product a list of
                    // changed atom positions.
                    atoms[i] = ratoms.get(i).getAtomIndex();
                }
                mol.setPropertyObject(MetabolizerConstants.KEY_PARENTSITE, atoms);
            }
        }
        return products;
    }
}
