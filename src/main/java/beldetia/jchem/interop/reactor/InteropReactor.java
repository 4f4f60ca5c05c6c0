package beldetia.jchem.interop.reactor;

import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the reaction of a {@link CachedReactData} on one set of reactants and collects every
 * product set. The reactants' ids are stored in them as properties, so the products can name
 * the reactants they come from.
 */
public class InteropReactor implements InteropReactorConsts {

    /**
     * @param reactantIds ids of the reactants, or null
     * @return the products of all reactions found (with permuted reactants: of all orders)
     */
    public Molecule[] reactCore(CachedReactData rData, Reactant[] reactants, String[] reactantIds)
            throws Exception {
        Reactor reactor = rData.getReactor();
        SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
        Molecule[] mols = new Molecule[reactants.length];
        for (int i = 0; i < reactants.length; i++) {
            mols[i] = reactants[i].getMolecule();
        }
        // Ids are set before fusing, so the tags are on the molecules the fused reactant is built
        // from.
        synthCodeInfo.setReactantIdsAsTags(mols, reactantIds);
        if (rData.getMethod() == METHOD_FUSE_REACTANTS) {
            // This step must also precede fusing; it works on the separate reactants.
            synthCodeInfo.setComponentIDPropertyNamesUnified(reactor, mols);
            Molecule fused = new Molecule();
            for (Molecule m : mols) {
                fused.fuse(m.cloneMolecule());
            }
            // Once fused there is a single reactant, so permuting reacts just one order.
            mols = new Molecule[] {fused};
        }
        List<Molecule> products = new ArrayList<Molecule>();
        if (rData.isPermuteReactants()) {
            permute(reactor, mols, 0, products);
        } else {
            react(reactor, mols, products);
        }
        return products.toArray(new Molecule[products.size()]);
    }

    private static void react(Reactor reactor, Molecule[] mols, List<Molecule> products) throws Exception {
        reactor.setReactants(mols);
        // react() is called until it returns null. The molecules of all product sets go into one
        // flat list, so set boundaries are not kept.
        for (Molecule[] p = reactor.react(); p != null; p = reactor.react()) {
            for (Molecule m : p) {
                products.add(m);
            }
        }
    }

    /** Reacts every order of the reactants from position k on. */
    private static void permute(Reactor reactor, Molecule[] mols, int k, List<Molecule> products) throws Exception {
        // Base case at the last position. With one reactant, or none, the reaction runs once.
        if (k >= mols.length - 1) {
            // A copy, because the swaps below reorder mols after this call returns.
            react(reactor, mols.clone(), products);
            return;
        }
        for (int i = k; i < mols.length; i++) {
            // Swap, recurse, then swap back, so each level sees the order it started with. Three
            // reactants give 6 runs. Equal reactants at different positions repeat orders, and so
            // repeat products.
            swap(mols, k, i);
            permute(reactor, mols, k + 1, products);
            swap(mols, k, i);
        }
    }

    private static void swap(Molecule[] a, int i, int j) {
        Molecule t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}
