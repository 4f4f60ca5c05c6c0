/*
 * Swing action that forwards the add-example request to the editor application it is bound to.
 */
package beldetia.alchemist.reactor.reactioneditor.ide.actions;

import beldetia.alchemist.reactor.reactioneditor.ide.ReactionEditorApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action used to add a new example to the schema
 */
public class AddExampleAction extends AbstractAction {

    private static final long serialVersionUID = 8480265448070818467L;

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The application must be stored under this key with putValue first; if it is absent, the
        // next call throws NullPointerException.
        final ReactionEditorApplication app = (ReactionEditorApplication) getValue("AlchemistApplication_AppInstance");
        app.addExample();
    }
}
