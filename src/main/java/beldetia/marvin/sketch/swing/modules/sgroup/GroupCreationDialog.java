package beldetia.marvin.sketch.swing.modules.sgroup;

import beldetia.marvin.sketch.swing.DialogListener;
import beldetia.struc.Sgroup;

import java.util.List;

/**
 * The dialog that makes an S-group of the selection, or edits an existing S-group.
 */
public interface GroupCreationDialog {

    /** Shows the dialog. */
    void showDialog();

    /** Sets the S-group to edit (edit mode). */
    void setSgroup(Sgroup sgroup);

    /** Sets the group type chosen at the start, as a sketcher group command (17 superatom ...). */
    void setGroupType(int type);

    /** "create" to make a new group, "edit" to change the group set by {@link #setSgroup}. */
    void setMode(String mode);

    /**
     * Told when the dialog is shown and again when it is closed.
     */
    void addDialogListener(DialogListener listener);

    /** Sets the names of the group types that are not offered. */
    void setDisabledGroup(List<String> names);

    /** Whether the selection is checked before a group is made of it. */
    void validateOnCreation(boolean validate);
}
