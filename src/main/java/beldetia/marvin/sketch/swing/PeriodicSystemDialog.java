package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.Molecule;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * The periodic table window of the sketcher: choosing an element in it gives the atom tool of that
 * element; the panel tells it the structure of the current tool, so the element of an atom tool
 * is shown chosen.
 */
public abstract class PeriodicSystemDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    protected PeriodicSystemDialog(Frame owner, String title) {
        super(owner, title, false);
    }

    /**
     * The owner may also be a dialog, so the table can be opened from another dialog.
     */
    protected PeriodicSystemDialog(Dialog owner, String title) {
        super(owner, title, false);
    }

    /** Shows the element of a one-atom structure as chosen, and none for anything else. */
    public abstract void setMolecule(Molecule m);

    /** Shows no element as chosen. */
    public abstract void releaseAll();
}
