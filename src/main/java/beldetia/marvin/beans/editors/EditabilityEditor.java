package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;

/** Property editor of the {@code editable} bean property: how the viewer's structures can be changed. */
public class EditabilityEditor extends ListEditor {

    private static final String[] NAMES = {"Not editable", "Editable in a sketcher window", "Editable, structures can be dropped"};

    public EditabilityEditor() {
        // Values 0, 1 and 2 are the editable levels that MViewPane.setEditable accepts. Names pair
        // with them by position.
        super("editable", new int[] {0, 1, 2}, NAMES);
    }
}
