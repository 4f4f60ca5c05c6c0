package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

/**
 * Toolbar action of the Chemical Terms editor that inserts an operator at the caret: its label, with a
 * space on each side for word operators ({@code and}, {@code or}).
 */
public class InsertOperatorAction extends CodeAssistAction {

    private static final long serialVersionUID = 1L;

    @Override
    public void actionPerformed(ActionEvent e) {
        CodeAssistFactory f = getFactory();
        // The operator is the action's name.
        Object op = getValue(NAME);
        if (f != null && op != null) {
            f.insertText(text(op.toString()));
        }
    }

    /** The text inserted for an operator. */
    static String text(String op) {
        // Example: "and" gives " and ", while "<=" is inserted as it is.
        return Character.isLetter(op.charAt(0)) ? " " + op + " " : op;
    }
}
