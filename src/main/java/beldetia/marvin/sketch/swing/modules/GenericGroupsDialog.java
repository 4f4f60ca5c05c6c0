package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * Offers the generic (query) atoms, such as any atom (A) or heteroatom (Q); choosing one gives
 * the atom tool of that generic atom.
 */
public abstract class GenericGroupsDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    protected GenericGroupsDialog(Frame owner, String title) {
        // Both constructors make the dialog modal.
        super(owner, title, true);
    }

    protected GenericGroupsDialog(Dialog owner, String title) {
        super(owner, title, true);
    }
}
