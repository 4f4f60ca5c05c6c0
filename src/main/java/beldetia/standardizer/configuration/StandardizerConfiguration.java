package beldetia.standardizer.configuration;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.InvalidStandardizerAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of standardizer actions, and the named groups (for example {@code target}) some
 * actions belong to. The runner applies the actions in order; with target groups set it applies
 * only the actions of those groups and the actions of no group.
 */
public class StandardizerConfiguration implements Cloneable {

    /**
     * Group member lists hold actions of this list; removeAction drops an action from both.
     */
    private List<StandardizerAction> actions = new ArrayList<StandardizerAction>();
    /**
     * LinkedHashMap keeps group names in first-use order.
     */
    private Map<String, List<StandardizerAction>> groups = new LinkedHashMap<String, List<StandardizerAction>>();

    /** Appends an action. */
    public void addAction(StandardizerAction action) {
        // Neither null nor duplicate actions are checked.
        actions.add(action);
    }

    /** Puts an action (normally one of this configuration) into the named groups. */
    public void addActionToGroups(List<String> groupNames, StandardizerAction action) {
        // A group is created on first use of its name. The same action (by equals) is added to a
        // group only once.
        for (String name : groupNames) {
            List<StandardizerAction> members = groups.get(name);
            if (members == null) {
                members = new ArrayList<StandardizerAction>();
                groups.put(name, members);
            }
            if (!members.contains(action)) {
                members.add(action);
            }
        }
    }

    /** Removes an action from the list and from its groups. */
    public void removeAction(StandardizerAction action) {
        // List.remove drops only the first equal entry. A group left empty keeps its name.
        actions.remove(action);
        for (List<StandardizerAction> members : groups.values()) {
            members.remove(action);
        }
    }

    /** Removes every action and group. */
    public void clear() {
        actions.clear();
        groups.clear();
    }

    /** Returns a copy of the action list; changing it leaves the configuration unchanged. */
    public List<StandardizerAction> getActions() {
        // The actions themselves are shared, not copied.
        return new ArrayList<StandardizerAction>(actions);
    }

    public int getActionCount() {
        return actions.size();
    }

    public boolean isEmpty() {
        return actions.isEmpty();
    }

    /** The names of the groups, in the order they were first used. */
    public List<String> getGroupNames() {
        return new ArrayList<String>(groups.keySet());
    }

    /** The names of the groups the action belongs to. */
    public List<String> getGroupsOf(StandardizerAction action) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, List<StandardizerAction>> e : groups.entrySet()) {
            if (e.getValue().contains(action)) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    /** Returns the actions of the named group, empty if there is no such group. */
    public List<StandardizerAction> getActionsOfGroup(String groupName) {
        List<StandardizerAction> members = groups.get(groupName);
        return members == null ? Collections.<StandardizerAction>emptyList() : new ArrayList<StandardizerAction>(members);
    }

    /** True if every action is valid. */
    public boolean isValid() {
        // An empty configuration is valid.
        for (StandardizerAction action : actions) {
            if (!action.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index of the last action whose id starts with the given text (ignoring case),
     * -1 if there is none, or -2 if that action is inactive.
     */
    public int getLastIndexOfAction(String idPrefix) {
        // Searches from the end, so the last match decides. A null prefix or a null id never
        // matches. For example, ids "clean" then "clean2d" with prefix "Clean" give the index of
        // "clean2d".
        for (int i = actions.size() - 1; i >= 0; i--) {
            String id = actions.get(i).getID();
            if (id != null && idPrefix != null && id.toLowerCase().startsWith(idPrefix.toLowerCase())) {
                // -2 lets callers tell a present but inactive action from an absent one.
                return actions.get(i).isActive() ? i : -2;
            }
        }
        return -1;
    }

    /**
     * Returns a copy with cloned actions (and groups referring to the clones), so that the copy
     * can run in another thread.
     */
    public StandardizerConfiguration cloneConfiguration() {
        StandardizerConfiguration copy = new StandardizerConfiguration();
        // Matched by reference, so equal but distinct actions each get their own clone.
        Map<StandardizerAction, StandardizerAction> cloned = new IdentityHashMap<StandardizerAction, StandardizerAction>();
        for (StandardizerAction action : actions) {
            StandardizerAction c = action.cloneItem();
            // An action whose cloneItem() returns null is shared by both configurations.
            if (c == null) {
                c = action;
            }
            cloned.put(action, c);
            copy.actions.add(c);
        }
        for (Map.Entry<String, List<StandardizerAction>> e : groups.entrySet()) {
            List<StandardizerAction> members = new ArrayList<StandardizerAction>();
            for (StandardizerAction a : e.getValue()) {
                // A group member that is not in the action list stays the original object.
                members.add(cloned.containsKey(a) ? cloned.get(a) : a);
            }
            copy.groups.put(e.getKey(), members);
        }
        return copy;
    }

    /** Same as {@link #cloneConfiguration()}. */
    @Override
    public StandardizerConfiguration clone() throws CloneNotSupportedException {
        // Never throws CloneNotSupportedException.
        return cloneConfiguration();
    }

    /**
     * Lists the invalid actions of the configuration, one a line, e.g. for an error report.
     */
    public static String createErrorMessage(StandardizerConfiguration configuration) {
        StringBuilder sb = new StringBuilder("Invalid standardizer configuration:");
        int i = 0;
        // Every action is counted from 1, valid ones included, so the number is the action's
        // position.
        for (StandardizerAction action : configuration.actions) {
            i++;
            if (!action.isValid()) {
                sb.append("\n  action ").append(i).append(": ").append(describe(action));
            }
        }
        return sb.toString();
    }

    private static String describe(StandardizerAction action) {
        if (action instanceof InvalidStandardizerAction) {
            return ((InvalidStandardizerAction) action).getMessage();
        }
        String id = action.getID();
        String name = action.getDescriptor() == null ? null : action.getDescriptor().getName();
        if (name == null || name.isEmpty()) {
            return id == null ? action.toString() : id;
        }
        // Name "Aromatize" with id "arom" gives "Aromatize (arom)". An id equal to the name gives
        // the name alone.
        return id == null || id.equals(name) ? name : name + " (" + id + ")";
    }

    @Override
    public String toString() {
        return "StandardizerConfiguration" + actions + (groups.isEmpty() ? "" : " groups=" + groups.keySet());
    }
}
