/*
 * Turns a standardizer action string into a StandardizerConfiguration. The constructor maps each
 * action-string token of the factory's available actions to that action's class name.
 * getConfiguration splits the string into entries and strips an optional leading {group,...}
 * prefix from each. It reads the name before the first colon and the colon-separated parameters,
 * rewrites legacy names, then asks the factory for the mapped class. Names with no mapping fall
 * back to a TransformAction built from the whole entry. A path given through setPath reaches the
 * parameter maps only if it is set before getConfiguration runs.
 */
package beldetia.standardizer.configuration.reader;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.StandardizerActionFactory;
import beldetia.standardizer.StandardizerLogger;
import beldetia.standardizer.actions.InvalidStandardizerAction;
import beldetia.standardizer.advancedactions.TransformAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses the given configuration string, and
 * returns a representation of a {@link StandardizerConfiguration}.
 *
 */
public class StandardizerActionStringReader implements StandardizerConfigurationReader {

    /**
     * Mapping between action strings, and the corresponding action class names.
     */
    private Map<String, String> actionStringMap;

    /** The action name and its parametrizations separate character. */
    public static final String PARAM_SEPARATOR = ":";

    /** The separate character between action strings. */
    public static final String ENTRY_SEPARATOR = "\\.\\.";

    /** The key-value separate character in action strings. */
    public static final String KEY_VALUE_SEPARATOR = "=";

    /** The group start token */
    public static final String GROUP_START_TOKEN = "{";

    /** The group end token */
    public static final String GROUP_END_TOKEN = "}";

    /** The group separator */
    public static final String GROUP_SEPARATOR = ",";
    
    /** The configuration string */
    private final String configString;

    /** the optional StandardizerActionFactory */
    private StandardizerActionFactory factory;
    
    /** The path of the config file containing the configuration string. */
    private String path;

    private static final Logger logger = StandardizerLogger.getLogger();


    /**
     * Creates a configuration reader for the given actionString string.
     * @param configString
     */
    public StandardizerActionStringReader(String configString) {
        // The default factory supplies both the token map built in initializeMap and the actions
        // created later.
        this(configString, new StandardizerActionFactory());
    }

    /**
     * Creates a configuration reader for the given actionString string, and uses the provided
     * {@link StandardizerActionFactory}.
     * @param configString
     * @param factory
     */
    public StandardizerActionStringReader(String configString, StandardizerActionFactory factory) {
        this.factory = factory;
        this.configString = configString;
        initializeMap(factory);
    }

    /**
     * Null and empty tokens are skipped. When two actions share a token, the one listed later by
     * the factory overwrites the earlier one.
     */
    private void initializeMap(StandardizerActionFactory factory) {
        actionStringMap = new HashMap<String, String>();
        for (StandardizerAction action : factory.getAvailableStandardizerActions()) {
            for (String token : action.getDescriptor().getActionStringTokens()) {
                if (token != null && token.length() > 0) {
                    // Only the class name is stored; getStandardizerAction hands it back to the
                    // factory, which builds a fresh action with the parsed parameters.
                    actionStringMap.put(token, action.getClass().getName());
                }
            }
        }
    }

    /**
     * Parses the given pre-set actionString string, and initialize a configuration based
     * on the parsing.
     * @return a {@link StandardizerConfiguration} instance
     */
    @Override
    public StandardizerConfiguration getConfiguration() {
        StandardizerConfiguration configuration = new StandardizerConfiguration();
        // A null or empty string yields an empty configuration without consulting the factory.
        if (this.configString == null || this.configString.length() == 0) {
            return configuration;
        }
        if (factory == null) {
            factory = new StandardizerActionFactory();
        }
        // ENTRY_SEPARATOR is a regex for a literal "..", so "aromatize..clean:dim=3" gives the
        // entries "aromatize" and "clean:dim=3".
        String[] actionStrings = configString.split(ENTRY_SEPARATOR);
        for (String actionString : actionStrings) {
            String element = actionString;
            List<String> groups = new ArrayList<String>();
            // parseGroups fills groups and returns true only when the entry opens with "{" but has
            // no "}".
            boolean invalid = parseGroups(element, groups);
            if (!groups.isEmpty()){
                // Drops everything up to and including the first "}", e.g. "{g1, g2}clean" becomes
                // "clean". An invalid entry leaves groups empty, so it never reaches this step.
                element = element.substring(element.indexOf(GROUP_END_TOKEN)+1);
            }
            if (invalid) {
                configuration.addAction(new InvalidStandardizerAction("Invalid action string entry: " + actionString));
            } else {
                int firstColon = element.indexOf(PARAM_SEPARATOR);
                String actionName = firstColon >= 0 ? element.substring(0, firstColon) 
                        : element;
                // The name is lowercased here, and parseParameters lowercases keys, but parameter
                // values keep their case.
                actionName = actionName.toLowerCase();
                // Parameters are read from the stripped element, the same text that firstColon
                // indexes into.
                Map<String, String> params = parseParameters(element, firstColon);
                // The legacy rewrite runs before the map lookup, so names such as "clean" that
                // only exist as legacy forms still resolve.
                actionName = getBackwardCompatibleActionName(actionName, params);

                StandardizerAction action = null;
                // An unknown name sends the whole stripped element, parameters included, to be
                // read as a transform structure.
                if (!actionStringMap.containsKey(actionName)) {
                    action = getTransformAction(element);
                    configuration.addAction(action);
                } else {
                    action = getStandardizerAction(factory, actionName, params);
                    configuration.addAction(action);
                }
                // Group membership is recorded after the action is added. The action may be an
                // InvalidStandardizerAction returned by getTransformAction.
                if (!groups.isEmpty()) {
                    configuration.addActionToGroups(groups, action);
                }
            }
        }
        return configuration;
    }

    /**
     * Because && binds tighter than ||, any entry with an "rgroups" key becomes
     * removergroupdefinitions whatever its name. Examples: "clean:dim=3" gives clean3d, "sgroups"
     * with no parameters gives contractsgroups, and "absolutestereo:clear" gives
     * removeabsolutestereo.
     */
    private String getBackwardCompatibleActionName(String actionName, Map<String, String> params) {
        // for backward compatibility
        if (("removal".equals(actionName) || "keepone".equals(actionName))
                && ("rgroups".equalsIgnoreCase(params.get("method"))
                    || "rgroups".equalsIgnoreCase(params.get("measure")))
                || params.containsKey("rgroups")) {
            actionName = "removergroupdefinitions";
        } else if ("absolutestereo".equals(actionName)) {
            String act = params.get("act");
            String type = params.get("type");
            if ("clear".equalsIgnoreCase(act)
                    || "clear".equalsIgnoreCase(type)
                    || params.containsKey("clear")
                    || params.containsKey("remove")) {
                actionName = "removeabsolutestereo";
            } else {
                actionName = "setabsolutestereo";
            }
        } else if ("clean".equals(actionName)) {
            if ("3".equalsIgnoreCase(params.get("dim"))) {
                actionName = "clean3d";
            } else {
                actionName = "clean2d";
            }
        } else if ("sgroups".equals(actionName)) {
            String act = params.get("act");
            if ("expand".equalsIgnoreCase(act)
                    || params.containsKey("expand")) {
                actionName = "expandsgroups";
            } else if ("ungroup".equalsIgnoreCase(act)
                       || params.containsKey("ungroup")) {
                actionName = "ungroupsgroups";
            } else {
                actionName = "contractsgroups";
            }
        }
        return actionName;
    }

    /**
     * Splits the text after the first colon on colons, treating quoted text as one unit.
     * "a=1:b='x:y':'c:d'" yields "a=1", then "b='x:y'" with its quotes kept, then "c:d" with the
     * quotes removed. A colon-free string yields an empty list.
     */
    private List<String> getParameterEntries(String actionString, int firstColon) {
        List<String> result = new ArrayList<String>();
        if (firstColon < 0) {
            return result;
        }
        String paramString = actionString.substring(firstColon + 1);
        while (!paramString.isEmpty()) {
            // Only one leading colon is removed per pass, so "a::b" produces an empty entry
            // between "a" and "b".
            if (paramString.startsWith(PARAM_SEPARATOR)) {
                paramString = paramString.substring(1);
            }
            if (paramString.startsWith("'")) {
                int endIndex = paramString.indexOf('\'', 1);
                if (endIndex < 0) {
                    // This exception is not caught in getConfiguration, so an unclosed quote
                    // aborts the whole parse rather than producing an InvalidStandardizerAction.
                    throw new IllegalArgumentException("Missing tailing \' character in the action string.");
                }
                result.add(paramString.substring(1, endIndex));
                if (paramString.length() > endIndex+1) {
                    paramString = paramString.substring(endIndex + 1);
                } else {
                    paramString = "";
                }
            } else {
                int nextQuote = paramString.indexOf('\'');
                int nextEntry = paramString.indexOf(':');
                // The quote counts only when it comes before the next colon. With no colon left,
                // nextEntry is -1, and the rest is taken whole at the final branch.
                if (nextQuote >= 0 && nextQuote < nextEntry) {
                    int endIndex = paramString.indexOf('\'', nextQuote + 1);
                    if (endIndex < 0) {
                        throw new IllegalArgumentException("Missing tailing \' character in the action string.");
                    }
                    // The quotes stay in the entry here; parseParameters strips them from the
                    // value after the "=".
                    result.add(paramString.substring(0, endIndex + 1));
                    if (paramString.length() > endIndex+1) {
                        paramString = paramString.substring(endIndex + 1);
                    } else {
                        paramString = "";
                    }
                } else {
                    if (nextEntry >= 0) {
                        result.add(paramString.substring(0, nextEntry));
                        if (paramString.length() > nextEntry) {
                            paramString = paramString.substring(nextEntry);
                        } else {
                            paramString = "";
                        }
                    } else {
                        result.add(paramString);
                        paramString = "";
                    }
                }
            }
        }
        return result;
    }

    /**
     * "key=value" entries are stored under the lowercased key. Entries without "=" are stored as a
     * key with a null value, which is how flags like "clear" or "expand" are detected through
     * containsKey.
     */
    private Map<String, String> parseParameters(String actionString, int firstColon) {
        Map<String, String> params = new HashMap<String,String>();
        List<String> entries = getParameterEntries(actionString, firstColon);
        for (String entry : entries) {
            int separatorIndex = entry.indexOf(KEY_VALUE_SEPARATOR);
            String value = null;
            if (separatorIndex >= 0) {
                value = entry.substring(separatorIndex + 1);
            } else {
                value = entry;
            }
            // Removes surrounding quotes, so the entry "b='x:y'" stores "x:y" under "b".
            if (value.startsWith("'")) {
                value = value.substring(1, value.indexOf('\'', 1));
            }
            if (separatorIndex < 0) {
                params.put(value, null);
            } else {
                params.put(entry.substring(0, separatorIndex).toLowerCase(), value);
            }
            // configPath is added only inside the loop, so a parameterless entry never receives
            // it.
            if (path != null) {
                params.put("configPath", path);
            }
        }
        return params;
    }
    
    /**
     * Groups are only recognised when the trimmed entry begins with "{". Names are split on commas
     * and trimmed, so "{a, b}x" adds "a" and "b", and "{}x" adds one empty name.
     */
    private boolean parseGroups(String element, List<String> groups){
        if (element.trim().startsWith(GROUP_START_TOKEN)){
            int startindex = element.indexOf(GROUP_START_TOKEN);
            int endIndex = element.indexOf(GROUP_END_TOKEN);
            if (endIndex < 0){
                return true;
            }
            String[] groupNames = element.substring(startindex+1, endIndex).split(GROUP_SEPARATOR);
            for (String groupName: groupNames){
                groups.add(groupName.trim());
            }
        }
        return false;
    }

    /**
     * The entry is used as a non-exact transform structure. A constructor rejection is logged and
     * turned into an InvalidStandardizerAction, so one bad entry does not stop the remaining
     * entries from being parsed.
     */
    private StandardizerAction getTransformAction(String actionString) {
        StandardizerAction result = null;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("exact", "false");
            params.put("structure", actionString);
            result = new TransformAction(params);
        } catch (IllegalArgumentException e) {
            logger.log(Level.WARNING, "Invalid transform action string token: " + actionString, e);
            result = new InvalidStandardizerAction(
                "Action string token could not be recognized: " + actionString + "\nError: " + e.getLocalizedMessage());
        }
        return result;
    }

    private StandardizerAction getStandardizerAction(StandardizerActionFactory factory, String standardizerString, Map<String, String> params) {
        StandardizerAction result = null;
        String actionString = standardizerString.toLowerCase();
        // The lookup is by the already rewritten name, which the caller has checked is present in
        // the map.
        result = factory.getStandardizerAction(actionStringMap.get(actionString), params);
        return result;
    }

    @Override
    public void setPath(String path) {
        // Read by parseParameters during getConfiguration, so a path set afterwards has no effect
        // on a configuration already returned.
        this.path = path;
    }
}
