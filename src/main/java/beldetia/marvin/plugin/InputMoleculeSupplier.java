package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import com.google.common.base.Supplier;

/**
 * Gives the molecule a calculation works on: a copy of the input with its S-groups expanded, so
 * the input (e.g. the sketched molecule) is left as it is.
 */
public class InputMoleculeSupplier implements Supplier<Molecule> {

    private final Molecule input;

    public InputMoleculeSupplier(Molecule input) {
        this.input = input;
    }

    /**
     * @return the prepared copy
     * @throws IllegalArgumentException if there is no molecule, or it is empty or a reaction
     */
    @Override
    public Molecule get() {
        // A null or atomless input is rejected before the reaction check.
        if (input == null || input.getAtomCount() == 0) {
            throw new IllegalArgumentException("No input molecule.");
        }
        if (input.isReaction()) {
            throw new IllegalArgumentException("Calculation is not defined for reactions.");
        }
        // Only the clone is ungrouped, so expanding S-groups never changes the input.
        Molecule mol = input.cloneMolecule();
        mol.ungroupSgroups();
        return mol;
    }
}
