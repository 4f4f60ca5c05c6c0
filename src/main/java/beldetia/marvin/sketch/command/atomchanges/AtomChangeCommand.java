package beldetia.marvin.sketch.command.atomchanges;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.AtomChangeStrategy;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Command to change atom properties
 */
public class AtomChangeCommand extends DefaultRunnableSketchCommand {
    private MolAtom atom;
    private AtomChangeStrategy strategy;
    private int value;

    /**
     * Command to change atom properties
     *
     * @param atom the atom to change
     *             if null, the atom propertie changes are applied to
     *             all atoms in the selection separately
     * @param value the property value
     * @param strategy the property changing strategy
     */
    public AtomChangeCommand(MolAtom atom, int value, AtomChangeStrategy strategy) {
        this.atom = atom;
        this.value = value;
        this.strategy = strategy;
    }

    /** {@inheritDoc} */
    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        // An atom outside the contained molecule belongs to the piece being edited, so the change
        // and its lock go to that molecule instead.
        if (atom != null && mol.indexOf(atom) == -1) {
            mol = context.getPiece();
        }
        boolean changed = false;
        synchronized (mol.getLock()) {
            MoleculeGraph umol = mol.getGraphUnion();
            // Local aromatic checking is turned off before the strategy runs, so the valence check
            // that follows a change uses these options.
            if (umol.isValenceCheckEnabled()) {
                ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                builder.setLocalAromaticChecking(false);
                umol.setValenceCheckOptions(builder.build());
            }
            // A null atom is passed on unchanged; the strategy then works on the selection.
            changed = strategy.applyAction(atom, value, context, umol);
        }
        // History is recorded only when the strategy reports a change, so a no-op adds no undo
        // step.
        if (changed) {
            mol.valenceCheck();
            doHistorize(context);
        }
    }

}
