package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that makes, for a popup menu, an instance bound to what the popup was opened on.
 */
public interface PopupActionProvider {

    /** The action for the context, or null to leave it out of the popup. */
    Action createLocalInstance(Context context);
}
