package beldetia.marvin.uif.action;

import beldetia.marvin.uif.module.Configurer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;

/**
 * The named actions of a GUI module. Each action gets its name as {@link Action#ACTION_COMMAND_KEY};
 * the configurers added are applied to every action, those already registered and those added later.
 */
public class ActionRegistry {

    /**
     * The linked map keeps registration order for getActionNames. Re-adding a name replaces the
     * action but keeps its place.
     */
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final List<Configurer> configurers = new ArrayList<>();

    /** The action of the name, or null. */
    public Action getAction(String name) {
        return actions.get(name);
    }

    /** Registers an action under a name (replacing one of the same name) and configures it. */
    public void addAction(String name, Action a) {
        // A command already set on the action is kept, so the registered name and the command can
        // differ.
        if (a.getValue(Action.ACTION_COMMAND_KEY) == null) {
            a.putValue(Action.ACTION_COMMAND_KEY, name);
        }
        actions.put(name, a);
        // Every configurer runs on each added action, including one that replaces another, in the
        // order the configurers were added.
        for (Configurer c : configurers) {
            c.configure(a);
        }
    }

    /** The names, in registration order. */
    public Set<String> getActionNames() {
        return Collections.unmodifiableSet(actions.keySet());
    }

    /** Applies a configurer to every action, now and when added. */
    public void addConfigurer(Configurer c) {
        configurers.add(c);
        for (Action a : actions.values()) {
            c.configure(a);
        }
    }

    /** Removes every action. */
    public void clear() {
        // Configurers are kept, so actions added after clearing are still configured.
        actions.clear();
    }
}
