package beldetia.core.structure;

/**
 * A molecule that the structure builders fill with atoms, bonds and groups.
 */
public interface MoleculeForBuilder extends StructureForBuilder {

    /** Returns the number of atoms. */
    int getAtomCount();

    /** Returns the number of bonds. */
    int getBondCount();
}
