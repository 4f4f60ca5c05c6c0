/*
 * Swing action that forwards the move-example-property-downwards request to the editor application
 * it is bound to.
 */
package beldetia.alchemist.reactor.reactioneditor.ide.actions;

import beldetia.alchemist.reactor.reactioneditor.ide.ReactionEditorApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action used to move down a property in the example property table
 */
public class MoveExamplePropertyDownwardsAction extends AbstractAction {

    private static final long serialVersionUID = 8480265448070818467L;

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The application must be stored under this key with putValue before the action fires; if
        // it is absent, the next call throws NullPointerException.
        final ReactionEditorApplication app = (ReactionEditorApplication) getValue("AlchemistApplication_AppInstance");
        app.moveExamplePropertyDownwards();
    }
}
