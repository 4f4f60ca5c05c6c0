package beldetia.core.structure;

/**
 * A structure that the structure builders produce: a molecule, a reaction or a Markush
 * structure.
 */
public interface StructureForBuilder {

    /** Returns the name of the structure (may be null). */
    String getName();

    /** Sets the name of the structure. */
    void setName(String name);
}
