package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fused reaction output: all product sets that the wrapped enumerator gives for a reactant set
 * are put into one reaction, with the reactants on the left and every product on the right.
 */
public class FusedReactionEnumerator extends ReactionResultEnumerator {

    private static final long serialVersionUID = 1L;

    private final ReactionResultEnumerator inner;
    private Molecule[] reactants;
    private boolean done;
    private transient Map<MolAtom, AtomIdentifier> reactionMap;

    public FusedReactionEnumerator(ReactionResultEnumerator inner) {
        this.inner = inner;
    }

    @Override
    public void setOptions(ReactorOptions options) {
        super.setOptions(options);
        inner.setOptions(options);
    }

    @Override
    public void setReactants(Molecule[] reactants) throws ReactionException {
        this.reactants = reactants;
        inner.setReactants(reactants);
        // Resets the state so the next react builds a fresh fused reaction for these reactants.
        done = false;
        reactionMap = null;
    }

    /**
     * Returns the fused reaction of the current reactants once, then null.
     */
    @Override
    public Molecule[] react() throws ReactionException {
        // There is at most one fused reaction per reactant set.
        if (done || reactants == null) {
            return null;
        }
        // done is set before the inner loop, so a call after an exception from the inner
        // enumerator returns null.
        done = true;
        List<Molecule> products = new ArrayList<Molecule>();
        Map<MolAtom, AtomIdentifier> map = new IdentityHashMap<MolAtom, AtomIdentifier>();
        Molecule[] set;
        while ((set = inner.react()) != null) {
            for (Molecule m : set) {
                // A result given as a reaction contributes only its products; a plain molecule is
                // added as a product itself.
                RxnMolecule r = RxnMolecule.getReaction(m);
                if (r != null) {
                    for (Molecule p : r.getProducts()) {
                        products.add(p);
                    }
                } else {
                    products.add(m);
                }
            }
            // The maps of all inner results are merged. Identity keys keep atoms of distinct
            // molecules apart, and a later entry for the same atom wins.
            if (inner.getReactionMap() != null) {
                map.putAll(inner.getReactionMap());
            }
        }
        // With no products, no reaction is returned and reactionMap stays null.
        if (products.isEmpty()) {
            return null;
        }
        RxnMolecule rxn = new RxnMolecule();
        for (Molecule r : ReactionUtil.cloneMoleculeArray(reactants)) {
            rxn.addComponent(r, RxnMolecule.REACTANTS);
        }
        for (Molecule p : products) {
            rxn.addComponent(p, RxnMolecule.PRODUCTS);
        }
        // The map is set only when a reaction is returned.
        reactionMap = map;
        return new Molecule[] {rxn};
    }

    @Override
    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        return reactionMap;
    }
}
