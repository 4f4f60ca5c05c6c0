package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * Lists the abbreviated groups by name; choosing one gives the tool that places the group.
 */
public abstract class AbbrevGroupsDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    protected AbbrevGroupsDialog(Frame owner, String title) {
        // Both constructors make the dialog modal, so showing it blocks until a group is chosen or
        // the dialog is closed.
        super(owner, title, true);
    }

    protected AbbrevGroupsDialog(Dialog owner, String title) {
        super(owner, title, true);
    }

    /** Sets the group names to offer. */
    public abstract void setNames(String[] names);
}
