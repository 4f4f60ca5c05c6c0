package beldetia.struc.builders;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.structure.ReactionForBuilder;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.function.Consumer;

/**
 * Builds an {@link RxnMolecule}: each component builder builds a {@link Molecule} that becomes a
 * component of the reaction when it is constructed.
 */
class DefaultReactionBuilder implements ReactionBuilder<Integer, Integer> {

    /** The reaction being built. */
    final RxnMolecule reaction = new RxnMolecule();
    private final Consumer<RxnMolecule> onConstruct;
    final DocumentStyles styles;

    /**
     * @param onConstruct called with the reaction by {@link #construct()}, or null
     * @param styles the drawing styles of the document the reaction is built into, or null
     */
    DefaultReactionBuilder(Consumer<RxnMolecule> onConstruct, DocumentStyles styles) {
        this.onConstruct = onConstruct;
        this.styles = styles;
    }

    @Override
    public MoleculeBuilder<Integer, Integer> createComponentBuilder(ComponentType type) {
        int role = componentRole(type);
        // The role is fixed when the builder is created, but the component is added only when its
        // builder is constructed, so components join in construct order.
        return new DefaultMoleculeBuilder(new Molecule(), m -> reaction.addComponent(m, role), styles);
    }

    /** Returns the {@link RxnMolecule} component type of a role. */
    static int componentRole(ComponentType type) {
        // Every type other than REACTANT and PRODUCT maps to AGENTS; a null type throws
        // NullPointerException.
        switch (type) {
            case REACTANT:
                return RxnMolecule.REACTANTS;
            case PRODUCT:
                return RxnMolecule.PRODUCTS;
            default:
                return RxnMolecule.AGENTS;
        }
    }

    @Override
    public void setReactionType(ReactionType type) {
        // The enum constant's name is the stored arrow type, so renaming a ReactionType constant
        // changes what is stored.
        reaction.setReactionArrowType(type.name());
    }

    @Override
    public ReactionForBuilder construct() {
        if (onConstruct != null) {
            onConstruct.accept(reaction);
        }
        return reaction;
    }
}
