package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

/**
 * A molecule as an entry of a list or combo box: shown by its name. The name starts as the
 * molecule's "NAME" property (or its name); renaming the entry does not write the property,
 * which the editor stores when it saves.
 */
public class ListableMolecule {

    private Molecule molecule;
    private String name;

    public ListableMolecule(Molecule molecule) {
        this.molecule = molecule;
        Object p = molecule.getPropertyObject("NAME");
        // The "NAME" property takes precedence over the molecule's name; if both are null the
        // entry shows as empty.
        name = p != null ? p.toString() : molecule.getName();
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /** Replaces the molecule; the entry keeps its name. */
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name shown in the list. */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
