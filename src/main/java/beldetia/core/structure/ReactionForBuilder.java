package beldetia.core.structure;

import beldetia.struc.Molecule;

/**
 * A reaction that the reaction builders fill with components and give an arrow type.
 */
public interface ReactionForBuilder extends StructureForBuilder {

    /**
     * Adds a component.
     *
     * @param m the component molecule
     * @param type the role: the reactant, agent or product type constant of the reaction
     */
    void addComponent(Molecule m, int type);

    /** Returns the number of components of the given role. */
    int getComponentCount(int type);

    /**
     * Sets the reaction arrow type by name: "DEFAULT", "RESONANCE", "RETROSYNTHETIC" or
     * "EQUILIBRIUM".
     */
    void setReactionArrowType(String name);
}
