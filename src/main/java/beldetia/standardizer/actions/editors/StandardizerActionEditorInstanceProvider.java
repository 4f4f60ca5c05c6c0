package beldetia.standardizer.actions.editors;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.StandardizerActionDescriptor;
import beldetia.standardizer.StandardizerLogger;

import java.awt.BorderLayout;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Finds the editor of a standardizer action: the class its descriptor names
 * ({@code editorClassName} of its annotation), or a default editor that only describes actions
 * without settings.
 */
public final class StandardizerActionEditorInstanceProvider {

    private StandardizerActionEditorInstanceProvider() {
    }

    /**
     * Returns a new editor of the class the action's descriptor names, or null if it names none
     * or the class is not available.
     */
    @SuppressWarnings("unchecked")
    public static ActionEditor<StandardizerAction> getEditor(StandardizerAction action) {
        // With no descriptor, or an empty editor class name, the action has no editor of its own
        // and null is returned.
        StandardizerActionDescriptor descriptor = action.getDescriptor();
        String className = descriptor == null ? null : descriptor.getEditorClassName();
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            // The class needs a no-argument constructor; a class that is not an ActionEditor also
            // gives null. The cast does not check the type parameter, so an editor of another
            // action type fails only when it is used.
            Object editor = Class.forName(className).getDeclaredConstructor().newInstance();
            return editor instanceof ActionEditor ? (ActionEditor<StandardizerAction>) editor : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            StandardizerLogger.getLogger().log(Level.FINE, "No editor for " + action.getClass().getName(), e);
            return null;
        }
    }

    /** An editor that shows the help text of the action, for actions without settings. */
    public static ActionEditor<StandardizerAction> getDefaultEditor() {
        return new ActionEditor<StandardizerAction>() {
            @Override
            public JComponent getEditorComponent(StandardizerAction action) {
                // The help text is preferred. Blank help text falls back to the description, and a
                // null or empty description falls back to a fixed sentence.
                String text = action.getDescriptor().getHelpText();
                if (text == null || text.trim().isEmpty()) {
                    text = action.getDescriptor().getDescription();
                }
                // A new panel is built on every call.
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(new JLabel(text == null || text.isEmpty() ? "This action has no settings." : text), BorderLayout.CENTER);
                return panel;
            }
        };
    }
}
