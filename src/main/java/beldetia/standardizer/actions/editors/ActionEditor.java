package beldetia.standardizer.actions.editors;

import javax.swing.JComponent;

/**
 * A Swing editor of the settings of one kind of standardizer action.
 *
 * @param <T> the action type edited
 */
public interface ActionEditor<T> {

    /**
     * Returns the component that edits the given action; edits go straight into the action.
     */
    JComponent getEditorComponent(T action);
}
