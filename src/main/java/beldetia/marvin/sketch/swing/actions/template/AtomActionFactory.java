/*
 * Builds the Swing actions for placing atoms in the sketcher: one action for each atomic number
 * from 1 to 109, followed by a fixed, ordered set of query-atom actions. Query actions are created
 * through AtomModeAction constructors or factory methods. Each query action then gets its command
 * key from the "atom." prefix and its id, plus its name, tooltip, help text and icons from a
 * properties bundle. Element actions skip the bundle and build their command key and help text
 * directly.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.uif.module.ActionFactory;
import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * An {@link ActionFactory} implementation for creating periodic table elements,
 * generic atoms.
 *
 */
public class AtomActionFactory implements ActionFactory {

    // ID prefix to be used for actions.
    public static final String ID_PREFIX = "atom.";

    private static final String NAME_SUFFIX = ".name";
    private static final String SHORT_DESCRIPTION_SUFFIX = ".tooltip";
    private static final String ICON_SUFFIX = ".icon";
    private static final String LARGE_ICON_SUFFIX = ".largeicon";
    private static final String LONG_DESCRIPTION_SUFFIX = ".helptext";

    /**
     * Loads the bundle named after this class's fully qualified name, restricted to properties
     * files only. It is loaded once per factory instance, and getBundle throws
     * MissingResourceException if the file cannot be found.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle(AtomActionFactory.class.getName(),
                ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

    @Override
    public Action[] createActions() {
        // The element count is only the initial capacity; the list grows as the query actions are
        // appended.
        List<Action> result = new ArrayList<Action>(PeriodicSystem.getElementCount());
        // The upper bound 109 is fixed here and is independent of
        // PeriodicSystem.getElementCount().
        for (int i = 1; i <= 109; ++i) {
            AtomModeAction action = new AtomModeAction(i);
            action.putValue(Action.ACTION_COMMAND_KEY, ID_PREFIX + PeriodicSystem.getSymbol(i));
            action.putValue(Action.LONG_DESCRIPTION, "Places " + PeriodicSystem.getName(i) + " atom on the canvas.");
            result.add(action);
        }

        // Query actions are appended after the element actions, so the returned array keeps that
        // order.
        addQueryActions(result);

        return result.toArray(new Action[result.size()]);
    }

    private void addQueryActions(List<Action> result) {

        // Call order here is the order of the actions in the returned array.
        addWith(result, 131, "any");

        addWithAlias(result, "AH", "anyOrH");

        addWith(result, 132, "hetero");

        addWithAlias(result, "QH", "heteroOrH");
        addWithAlias(result, "M", "metal");
        addWithAlias(result, "MH", "metalOrH");
        addWithAlias(result, "X", "halogen");
        addWithAlias(result, "XH", "halogenOrH");
        addWithAlias(result, "G", "anyGroup");
        addWithAlias(result, "GH", "anyGroupOrH");
        addWithAlias(result, "G*", "anyGroupRingCAllowed");
        addWithAlias(result, "GH*", "anyGroupOrHRingCAllowed");
        // Each inc/dec pair uses the same property name and differs only in the value passed, 257
        // or 255. The values are passed to AtomModeAction unchanged.
        addWithQProperty(result, "incAttachedHQprop", "H", 257);
        addWithQProperty(result, "decAttachedHQprop", "H", 255);
        addWithQProperty(result, "incConnectionsQProp", "X", 257);
        addWithQProperty(result, "decConnectionsQProp", "X", 255);
        addWithQProperty(result, "incRingCountQProp", "R", 257);
        addWithQProperty(result, "decRingCountQProp", "R", 255);
        addWithQProperty(result, "incSmallestRingQProp", "r", 257);
        addWithQProperty(result, "decSmallestRingQProp", "r", 255);
        addWithQProperty(result, "incRingBondQProp", "rb", 257);
        addWithQProperty(result, "decRingBondQProp", "rb", 255);
        addWithQProperty(result, "incSubstitutionQProp", "s", 257);
        addWithQProperty(result, "decSubstitutionQProp", "s", 255);
        addWithQProperty(result, "incImplicitHQProp", "h", 257);
        addWithQProperty(result, "decImplicitHQProp", "h", 255);
        addWithQProperty(result, "incExplicitConnectionsQProp", "D", 257);
        addWithQProperty(result, "decExplicitConnectionsQProp", "D", 255);
        addWithQProperty(result, "changeUnsaturatedQProp", "u", 1);
        addWithValanceProperty(result, "incValanceQProp", 257);
        addWithValanceProperty(result, "decValanceQProp", 255);
        addWithAromaticy(result, "changeQueryAromaticy", 1);
    }

    private void addWithAromaticy(List<Action> result, String id, int aromatic) {
        add(result, AtomModeAction.withAromaticy(aromatic), id);
    }

    private void addWithValanceProperty(List<Action> result, String id, int value) {
        add(result, AtomModeAction.withValanceProp(value), id);
    }

    private void addWithQProperty(List<Action> result, String id, String propertyName, int value) {
        add(result, AtomModeAction.withQProperty(propertyName, value), id);
    }

    private void addWithAlias(List<Action> result, String alias, String id) {
        add(result, AtomModeAction.withAlias(alias), id);
    }

    private void addWith(List<Action> result, int atomNumber, String id) {
        add(result, new AtomModeAction(atomNumber), id);
    }

    /**
     * Prefixes the id before configuring, so "any" becomes the command key "atom.any" and the
     * bundle key "atom.any.name".
     */
    private void add(List<Action> result, Action action, String id) {
        result.add(configure(action, ID_PREFIX + id));
    }

    private Action configure(Action a, String id) {
        // The command key is always set. The other values are set only when the bundle has the
        // key, so otherwise the action keeps whatever AtomModeAction already put there.
        a.putValue(Action.ACTION_COMMAND_KEY, id);
        putValue(a, Action.NAME, id + NAME_SUFFIX);
        putValue(a, Action.SHORT_DESCRIPTION, id + SHORT_DESCRIPTION_SUFFIX);
        putValue(a, Action.LONG_DESCRIPTION, id + LONG_DESCRIPTION_SUFFIX);
        putLazyIcon(a, Action.SMALL_ICON, id + ICON_SUFFIX);
        putLazyIcon(a, Action.LARGE_ICON_KEY, id + LARGE_ICON_SUFFIX);
        return a;
    }

    private void putLazyIcon(Action a, String iconKey, String id) {
        // Checking the key first avoids the MissingResourceException that getString would throw
        // for a missing entry.
        if (!bundle.containsKey(id)) {
            return;
        }
        a.putValue(iconKey, new LazyIcon(bundle.getString(id)));
    }

    private void putValue(Action a, String key, String id) {
        if (!bundle.containsKey(id)) {
            return;
        }
        a.putValue(key, bundle.getString(id));
    }

}
