/*
 * Applies a subclass-defined hydrogen add or remove action to the contained molecule, passing null
 * to mean the whole molecule or an array of the selected atoms. It then reruns the valence check
 * and records a history step. Subclasses supply only doHydrogenizationAction.
 */
package beldetia.marvin.sketch.command;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Add/removes hydrongen under the contained molecule or its selected fragments.
 */
public abstract class AbstractHydrogenizeCommand extends DefaultRunnableSketchCommand {
    
    public AbstractHydrogenizeCommand() {
    }
    
    @Override
    public void execute(EditorContext context) {
        Molecule m = context.getContainedMolecule();
        MolAtom[] atoms = null;
        if (context.hasSelection()) {
            // The array is sized from the selection's atom count and filled, in molecule order,
            // with atoms whose selected flag is set.
            atoms = new MolAtom[context.getSelection().getMainMoleculeGraph().getAtomCount()];
            int j = 0;
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (m.getAtom(i).isSelected()) {
                    atoms[j] = m.getAtom(i);
                    j++;
                }
            }
        }
        // Null means there is no selection, so the whole molecule is processed. A selection with
        // zero atoms gives an empty array, which skips the action, the valence check and history.
        if (atoms == null || atoms.length > 0) {
            doHydrogenizationAction(m, atoms);
            // Local aromatic checking is switched off only when valence checking is already
            // enabled, and before valenceCheck runs.
            if (m.isValenceCheckEnabled()) {
                ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                builder.setLocalAromaticChecking(false);
                m.setValenceCheckOptions(builder.build());
            }
            m.valenceCheck();
            doHistorize(context);
        }
    }
    
    /**
     * atoms is null for the whole molecule, otherwise the selected atoms in molecule order.
     */
    public abstract void doHydrogenizationAction(Molecule mol, MolAtom[] atoms);
}
