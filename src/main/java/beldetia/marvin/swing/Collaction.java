package beldetia.marvin.swing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A collection of actions that are enabled and disabled together.
 */
public class Collaction {

    private final List<MAction> actions = new ArrayList<>();

    /** Adds an action and returns it. */
    public MAction add(MAction a) {
        actions.add(a);
        return a;
    }

    /** The actions, in the order they were added. */
    public List<MAction> getActions() {
        // A read-only view: callers cannot add or remove actions, but they see actions added
        // later.
        return Collections.unmodifiableList(actions);
    }

    /** Enables or disables every action. */
    public void setEnabled(boolean b) {
        // Enabled in the order added; an action added later keeps its own state.
        for (MAction a : actions) {
            a.setEnabled(b);
        }
    }
}
