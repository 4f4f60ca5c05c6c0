package beldetia.standardizer;

import beldetia.standardizer.actions.InvalidStandardizerAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerXMLReader;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Creates standardizer actions by class name or XML token. It knows the built-in actions of
 * {@code beldetia.standardizer.actions} and {@code advancedactions}, the preconfigured transforms,
 * and the extra actions of the configurations given to its {@link Builder}.
 */
public class StandardizerActionFactory {

    /** The built-in action classes, in the order they are offered. */
    private static final String[] BUILT_IN_ACTIONS = {
        "beldetia.standardizer.actions.AddExplicitHydrogensAction",
        "beldetia.standardizer.actions.AliasToAtomAction",
        "beldetia.standardizer.actions.AliasToGroupAction",
        "beldetia.standardizer.actions.AromatizeAction",
        "beldetia.standardizer.actions.ClearIsotopesAction",
        "beldetia.standardizer.actions.ClearStereoAction",
        "beldetia.standardizer.actions.ContractSgroupsAction",
        "beldetia.standardizer.actions.ConvertDoubleBondsAction",
        "beldetia.standardizer.actions.ConvertPiMetalBondsAction",
        "beldetia.standardizer.actions.ConvertToEnhancedStereoAction",
        "beldetia.standardizer.actions.DearomatizeAction",
        "beldetia.standardizer.actions.DisconnectMetalAtomsAction",
        "beldetia.standardizer.actions.ExpandAction",
        "beldetia.standardizer.actions.ExpandSgroupsAction",
        "beldetia.standardizer.actions.MapAction",
        "beldetia.standardizer.actions.MapReactionAction",
        "beldetia.standardizer.actions.MesomerizeAction",
        "beldetia.standardizer.actions.NeutralizeAction",
        "beldetia.standardizer.actions.RemoveAbsoluteStereoAction",
        "beldetia.standardizer.actions.RemoveAtomValuesAction",
        "beldetia.standardizer.actions.RemoveAttachedDataAction",
        "beldetia.standardizer.actions.RemoveExplicitHydrogensAction",
        "beldetia.standardizer.actions.RemoveFragmentAction",
        "beldetia.standardizer.actions.RemoveRgroupDefinitionsAction",
        "beldetia.standardizer.actions.RemoveStereoCareBoxAction",
        "beldetia.standardizer.actions.ReplaceAtomsAction",
        "beldetia.standardizer.actions.SetAbsoluteStereoAction",
        "beldetia.standardizer.actions.SetHydrogenIsotopeSymbolAction",
        "beldetia.standardizer.actions.StereoCleanAction",
        "beldetia.standardizer.actions.TautomerizeAction",
        "beldetia.standardizer.actions.UngroupSgroupsAction",
        "beldetia.standardizer.actions.UnmapAction",
        "beldetia.standardizer.actions.WedgeCleanAction",
        "beldetia.standardizer.advancedactions.Clean2DAction",
        "beldetia.standardizer.advancedactions.Clean3DAction",
        "beldetia.standardizer.advancedactions.CreateGroupAction",
        "beldetia.standardizer.advancedactions.StripSaltsAction",
        "beldetia.standardizer.advancedactions.TransformAction",
    };

    /** Actions read from the configurations given to the builder, keyed by lower case id. */
    private final Map<String, StandardizerAction> extraActions;

    /** Creates a factory of the built-in actions. */
    public StandardizerActionFactory() {
        // The empty map is only read, through get and values.
        this(Collections.<String, StandardizerAction>emptyMap());
    }

    private StandardizerActionFactory(Map<String, StandardizerAction> extraActions) {
        this.extraActions = extraActions;
    }

    /**
     * Returns one fresh instance (default parameters) of every built-in action, followed by the
     * extra actions of this factory.
     */
    public List<StandardizerAction> getAvailableStandardizerActions() {
        List<StandardizerAction> result = new ArrayList<StandardizerAction>();
        for (String className : BUILT_IN_ACTIONS) {
            // Each call passes its own new map, so no two actions receive the same map instance.
            StandardizerAction action = getStandardizerAction(className, new HashMap<String, String>());
            // Built-in classes that cannot be loaded or constructed are left out of the list
            // rather than offered as invalid.
            if (!(action instanceof InvalidStandardizerAction)) {
                result.add(action);
            }
        }
        for (StandardizerAction action : extraActions.values()) {
            // Callers get cloneItem() results, never the stored extra instances.
            result.add(action.cloneItem());
        }
        return result;
    }

    /**
     * Creates the action of the given class with the given parameters. A name that is no action
     * class is looked up among the extra actions and the preconfigured transforms. An action that
     * can not be created is returned as an {@link InvalidStandardizerAction} carrying the reason.
     */
    public StandardizerAction getStandardizerAction(String className, Map<String, String> params) {
        if (className == null) {
            return new InvalidStandardizerAction("No action class given");
        }
        // Null parameters are treated as an empty map, so the constructor and the named lookup
        // never see null.
        Map<String, String> p = params == null ? new HashMap<String, String>() : params;
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            StandardizerAction named = getNamedAction(className, p);
            return named != null ? named : new InvalidStandardizerAction("Unknown standardizer action: " + className);
        }
        // Checked before reflection, so a wrong class gets its own message instead of a
        // ClassCastException.
        if (!StandardizerAction.class.isAssignableFrom(cls)) {
            return new InvalidStandardizerAction("Not a standardizer action: " + className);
        }
        try {
            // Every action class needs a constructor taking a Map. It may be non-public, hence
            // setAccessible.
            Constructor<?> ctor = cls.getDeclaredConstructor(Map.class);
            ctor.setAccessible(true);
            return (StandardizerAction) ctor.newInstance(p);
        } catch (InvocationTargetException e) {
            // The constructor's own exception is unwrapped, so its message reaches the user as the
            // parameter error. Without a cause the wrapper itself is used.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            StandardizerLogger.getLogger().log(Level.WARNING, "Standardizer action can not be created: " + className, cause);
            return new InvalidStandardizerAction("Invalid parameters of " + cls.getSimpleName() + ": " + cause.getMessage());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            StandardizerLogger.getLogger().log(Level.WARNING, "Standardizer action can not be created: " + className, e);
            return new InvalidStandardizerAction("Standardizer action can not be created: " + className);
        }
    }

    /**
     * Creates the action whose XML element name is the given token (ignoring case), or returns
     * null if no action has that token.
     */
    public StandardizerAction getStandardizerActionByXMLToken(String token, Map<String, String> params) {
        for (String className : BUILT_IN_ACTIONS) {
            try {
                StandardizerActionInfo info = Class.forName(className).getAnnotation(StandardizerActionInfo.class);
                if (info != null) {
                    // Tokens match ignoring case and surrounding spaces. The first built-in class
                    // in array order wins, before any extra action or transform.
                    for (String t : info.xmlToken().split(",")) {
                        if (t.trim().equalsIgnoreCase(token)) {
                            return getStandardizerAction(className, params);
                        }
                    }
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // a built-in class missing from the build offers no token
            }
        }
        // Extras and preconfigured transforms are tried only after no built-in token matched.
        return getNamedAction(token, params == null ? new HashMap<String, String>() : params);
    }

    /**
     * Returns the extra action or preconfigured transform of that name, with the id of the given
     * parameters when they hold one.
     */
    private StandardizerAction getNamedAction(String name, Map<String, String> params) {
        // Extra action keys are stored lower case, so this lookup ignores case.
        StandardizerAction extra = extraActions.get(name.toLowerCase());
        // Without an id in the parameters, the id is the requested name.
        String id = params.containsKey(AbstractStandardizerAction.ID_KEY) ? params.get(AbstractStandardizerAction.ID_KEY) : name;
        if (extra != null) {
            StandardizerAction action = extra.cloneItem();
            // A cloned extra keeps its configured id unless the parameters give one.
            if (action instanceof AbstractStandardizerAction && params.containsKey(AbstractStandardizerAction.ID_KEY)) {
                ((AbstractStandardizerAction) action).setID(id);
            }
            return action;
        }
        // This may give null when no transform has that name, which callers turn into their own
        // result.
        return PreconfiguredTransformFactory.createTransform(name, id);
    }

    /**
     * Builds a factory that also offers the actions of standardizer XML configurations (for
     * example user defined transformations), addressed by their ids.
     */
    public static class Builder {
        /**
         * Insertion order decides the order in which extras are offered. A later action with the
         * same id, ignoring case, replaces the earlier one but keeps its position.
         */
        private final Map<String, StandardizerAction> actions = new java.util.LinkedHashMap<String, StandardizerAction>();

        /**
         * Adds the actions of the configuration in the stream; a null stream (a missing resource)
         * adds nothing.
         */
        public Builder add(InputStream stream) {
            if (stream != null) {
                StandardizerConfiguration configuration = new StandardizerXMLReader(stream).getConfiguration();
                for (StandardizerAction action : configuration.getActions()) {
                    // Actions without an id or that are invalid are skipped, so they can never be
                    // addressed by id.
                    if (action.getID() != null && action.isValid()) {
                        actions.put(action.getID().toLowerCase(), action);
                    }
                }
            }
            return this;
        }

        public StandardizerActionFactory build() {
            // Copied, so later add calls do not change factories already built.
            return new StandardizerActionFactory(new java.util.LinkedHashMap<String, StandardizerAction>(actions));
        }
    }
}
