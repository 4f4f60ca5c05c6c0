package beldetia.marvin.sketch.command.bondchanges;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Gives a bond new flags (its type and stereo), under the molecule lock, and checks the valences
 * of its atoms.
 */
public class BondChangeFlagsCommand extends DefaultRunnableSketchCommand {

    private final MolBond bond;
    private final int flags;

    /**
     * @param bond the bond to change
     * @param flags its new flags
     * @param historize whether the command makes its own history record (false when the caller
     *        records the whole edit)
     */
    public BondChangeFlagsCommand(MolBond bond, int flags, boolean historize) {
        this.bond = bond;
        this.flags = flags;
        // This is the history flag inherited from AbstractSketchCommand, and doHistorize reads it.
        this.shouldHistorize = historize;
    }

    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        synchronized (mol.getLock()) {
            bond.setFlags(flags);
            // The new bond type changes the bond order on both ends, so both atoms are checked
            // under the same lock.
            bond.getAtom1().valenceCheck();
            bond.getAtom2().valenceCheck();
        }
        // Recorded outside the lock, after both atoms were checked.
        doHistorize(context);
    }
}
