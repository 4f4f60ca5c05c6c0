package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

/** Toolbar action of the Chemical Terms editor: Opens the macro manager. */
public class ManageMacrosAction extends CodeAssistAction {

    private static final long serialVersionUID = 1L;

    @Override
    public void actionPerformed(ActionEvent e) {
        CodeAssistFactory f = getFactory();
        // Does nothing until the toolbar has set the editor.
        if (f != null) {
            f.showManageMacrosDialog();
        }
    }
}
