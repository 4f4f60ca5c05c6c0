package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.struc.RxnMolecule;

/**
 * Base of the actions that merge or split the fragments of reaction components: enabled while the
 * selection is one the subclass can act on, in a reactant or a product.
 */
@SuppressWarnings("serial")
public abstract class AbstractReactionFragsAction extends AbstractContextAction {

    protected AbstractReactionFragsAction() {
    }

    protected AbstractReactionFragsAction(SketchPanel panel) {
        super(panel);
    }

    /** Whether the subclass can act on the current selection of a reaction. */
    protected abstract boolean isValidSelection();

    /**
     * The component type of the selection ({@link RxnMolecule#REACTANTS} or
     * {@link RxnMolecule#PRODUCTS}), or -1 when the action cannot act on it.
     */
    public int getType() {
        RxnMolecule rxn = RxnMolecule.getReaction(getEditor().getMol());
        // Short-circuit order: isValidSelection runs only for a reaction with a non-empty
        // selection.
        if (rxn == null || getEditor().getSelectionDoc().getMainMoleculeGraph().isEmpty() || !isValidSelection()) {
            return -1;
        }
        int type = rxn.getType(getEditor().getSelectionDoc().getMainMoleculeGraph());
        // Any other component type also gives -1, which disables the action.
        return type == RxnMolecule.REACTANTS || type == RxnMolecule.PRODUCTS ? type : -1;
    }

    /**
     * Enabled state is recomputed on every sketch change.
     */
    public void stateChanged(SketchChangeEvent e) {
        setEnabled(getType() != -1);
    }
}
