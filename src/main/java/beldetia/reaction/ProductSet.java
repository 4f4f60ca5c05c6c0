package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * The result of one reaction step: the reactants and the products made from them, given as a
 * product array or as a reaction.
 */
class ProductSet {

    private final Molecule[] reactants;
    private final Molecule[] products;
    private final int resultType;

    private ProductSet(Molecule[] reactants, Molecule[] products, int resultType) {
        this.reactants = reactants;
        this.products = products;
        this.resultType = resultType;
    }

    /**
     * @param reactants the reactants
     * @param products the products, null if the reaction gave none
     * @param resultType {@link Reactor#PRODUCT_OUTPUT} or {@link Reactor#REACTION_OUTPUT}
     */
    static ProductSet createProductSet(Molecule[] reactants, Molecule[] products, int resultType) {
        return new ProductSet(reactants, products, resultType);
    }

    Molecule[] getReactants() {
        return reactants;
    }

    Molecule[] getProducts() {
        return products;
    }

    /**
     * The products, or a one-element array with the reaction of the reactants and products in
     * reaction output. Without products (an unsuccessful reaction) it is always the reaction,
     * holding the reactants only.
     */
    Molecule[] getResultAsMoleculeArray() {
        // Without products the result is always a reaction, even in product output, so the
        // reactants are still delivered.
        if (resultType == Reactor.REACTION_OUTPUT || products == null) {
            RxnMolecule rxn = new RxnMolecule();
            for (Molecule r : reactants) {
                rxn.addComponent(r, RxnMolecule.REACTANTS);
            }
            if (products != null) {
                for (Molecule p : products) {
                    rxn.addComponent(p, RxnMolecule.PRODUCTS);
                }
            }
            return new Molecule[] {rxn};
        }
        // The stored array itself is returned.
        return products;
    }
}
