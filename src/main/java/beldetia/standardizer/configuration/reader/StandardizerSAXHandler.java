package beldetia.standardizer.configuration.reader;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.StandardizerActionFactory;
import beldetia.standardizer.actions.InvalidStandardizerAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a {@link StandardizerConfiguration} from the SAX events of an XML configuration:
 * <pre>
 * &lt;StandardizerConfiguration Version="1.0"&gt;
 *   &lt;Actions&gt;
 *     &lt;Aromatize ID="aromatize" Type="general"/&gt;
 *     &lt;RemoveExplicitH ID="removeexplicith" Groups="target"/&gt;
 *     &lt;StripSalts ID="salts" UseDefaultSalts="false"&gt;
 *       &lt;SaltDefinition ID="chloride"&gt;[Cl-]&lt;/SaltDefinition&gt;
 *     &lt;/StripSalts&gt;
 *   &lt;/Actions&gt;
 * &lt;/StandardizerConfiguration&gt;
 * </pre>
 * Each element under {@code Actions} is one action, chosen by its element name (an XML token of
 * an action, the id of a preconfigured transform, or the old {@code Action} element whose
 * {@code Act} attribute holds an action string token). Its attributes become the action's
 * parameters under lower case keys; a {@code Groups} attribute puts it into groups; each child
 * element (such as the {@code SaltDefinition} and {@code GroupDefinition} of salts and groups)
 * adds a parameter named by its {@code Name}, {@code ID} or {@code abbr} attribute (or its element
 * name) with its text as value, and its {@code format} attribute gives the molecule format. The
 * old forms {@code Sgroups Act="..."}, {@code Removal Method="rgroups"}, {@code AbsoluteStereo} and
 * the old element names are read too.
 */
public class StandardizerSAXHandler extends DefaultHandler {

    private static final String ACTIONS = "Actions";
    private static final String GROUPS = "groups";

    /** Old element names and the current ones. */
    private static final Map<String, String> LEGACY_NAMES = new HashMap<String, String>();
    static {
        // Keys are lower case; the element name is lower-cased before lookup.
        LEGACY_NAMES.put("reaction", "Transformation");
        LEGACY_NAMES.put("implh", "RemoveExplicitH");
        LEGACY_NAMES.put("dehydrogenize", "RemoveExplicitH");
        LEGACY_NAMES.put("hydrogenize", "AddExplicitH");
        LEGACY_NAMES.put("unmapreaction", "Unmap");
    }

    private final StandardizerConfiguration configuration;
    private final StandardizerActionFactory factory;
    private String path;

    /**
     * Parse state: inside Actions, the open action element (null between actions), its parameters
     * and groups, and the open child's key and text (null outside a child).
     */
    private boolean inActions;
    private String actionElement;
    private Map<String, String> params;
    private List<String> groups;
    private String childKey;
    private StringBuilder childText;

    public StandardizerSAXHandler(StandardizerConfiguration configuration) {
        this(configuration, new StandardizerActionFactory());
    }

    public StandardizerSAXHandler(StandardizerConfiguration configuration, StandardizerActionFactory factory) {
        this.configuration = configuration;
        this.factory = factory == null ? new StandardizerActionFactory() : factory;
    }

    /** Sets the directory that relative file references of the configuration resolve against. */
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // localName is empty when the parser is not namespace aware, so qName is used then.
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if (!inActions) {
            // Everything before Actions, the root included, is skipped. Actions is matched
            // ignoring case.
            inActions = ACTIONS.equalsIgnoreCase(name);
        } else if (actionElement == null) {
            actionElement = name;
            params = new LinkedHashMap<String, String>();
            groups = new ArrayList<String>();
            for (int i = 0; i < attributes.getLength(); i++) {
                // Attribute names become lower case keys, so the Groups attribute and the other
                // keys match ignoring case.
                String key = attributes.getQName(i).toLowerCase();
                String value = attributes.getValue(i);
                if (GROUPS.equals(key)) {
                    // Groups are split on commas and blank names are dropped: "target, ,final"
                    // gives target and final.
                    for (String g : value.split(",")) {
                        if (!g.trim().isEmpty()) {
                            groups.add(g.trim());
                        }
                    }
                } else {
                    params.put(key, value);
                }
            }
            // The configuration directory goes in as a parameter so relative file references can
            // be resolved against it.
            if (path != null) {
                params.put(AbstractStandardizerAction.CONFIG_PATH_KEY, path);
            }
        } else if (childKey == null) {
            // The key is taken from Name, then ID, then abbr; these attribute names are matched
            // with case.
            childKey = firstOf(attributes, "Name", "ID", "abbr");
            if (childKey == null) {
                childKey = name.toLowerCase();
            }
            String format = firstOf(attributes, "format", "Format");
            // The first child format wins, and an action's own Format attribute (already stored as
            // "format") is kept over it.
            if (format != null && !params.containsKey("format")) {
                params.put("format", format);
            }
            childText = new StringBuilder();
        }
    }

    private static String firstOf(Attributes attributes, String... names) {
        for (String n : names) {
            if (attributes.getValue(n) != null) {
                return attributes.getValue(n);
            }
        }
        return null;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (childText != null) {
            // SAX may deliver text in several pieces, so it is gathered. Text outside a child,
            // such as whitespace between actions, is dropped.
            childText.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if (childKey != null) {
            // Child text is trimmed; a later child with the same key overwrites the earlier value.
            params.put(childKey, childText.toString().trim());
            childKey = null;
            childText = null;
        } else if (actionElement != null && actionElement.equals(name)) {
            // Invalid actions are added too, so the configuration keeps their place and can report
            // them.
            StandardizerAction action = createAction(actionElement, params);
            configuration.addAction(action);
            if (!groups.isEmpty()) {
                configuration.addActionToGroups(groups, action);
            }
            actionElement = null;
            params = null;
        } else if (inActions && ACTIONS.equalsIgnoreCase(name)) {
            inActions = false;
        }
    }

    private StandardizerAction createAction(String element, Map<String, String> p) {
        String token = element;
        // Old names are mapped first, and the old forms below are then tested on the mapped token.
        if (LEGACY_NAMES.containsKey(token.toLowerCase())) {
            token = LEGACY_NAMES.get(token.toLowerCase());
        }
        if ("AbsoluteStereo".equalsIgnoreCase(token)) {
            // Act="clear" removes absolute stereo; any other Act, or none, sets it.
            token = "clear".equalsIgnoreCase(p.get("act")) ? "RemoveAbsoluteStereo" : "SetAbsoluteStereo";
        } else if ("Sgroups".equalsIgnoreCase(token)) {
            String act = p.get("act");
            // Act expand or ungroup chooses those actions; anything else, or no Act, contracts.
            token = "expand".equalsIgnoreCase(act) ? "ExpandSgroups"
                    : "ungroup".equalsIgnoreCase(act) ? "UngroupSgroups" : "ContractSgroups";
        } else if (("Removal".equalsIgnoreCase(token) || "KeepOne".equalsIgnoreCase(token))
                && ("rgroups".equalsIgnoreCase(p.get("method")) || "rgroups".equalsIgnoreCase(p.get("measure")))) {
            token = "RemoveRGroupDefinitions";
        }
        if ("Action".equalsIgnoreCase(token)) {
            return createFromActionString(p);
        }
        // An unknown element gives an invalid action rather than failing the parse.
        StandardizerAction action = factory.getStandardizerActionByXMLToken(token, p);
        if (action == null) {
            return new InvalidStandardizerAction("Unknown standardizer action element: " + element);
        }
        return action;
    }

    /** The old form: {@code <Action ID="aromatize" Act="aromatize" Type="basic"/>}. */
    private StandardizerAction createFromActionString(Map<String, String> p) {
        String act = p.get("act");
        if (act == null) {
            return new InvalidStandardizerAction("Action element without Act attribute");
        }
        for (StandardizerAction candidate : factory.getAvailableStandardizerActions()) {
            // The Act value is lower-cased but tokens are compared as given, so only lower-case
            // tokens match. The first available action with the token wins.
            if (Arrays.asList(candidate.getDescriptor().getActionStringTokens()).contains(act.toLowerCase())) {
                // The new action gets the same parameters, Act included.
                return factory.getStandardizerAction(candidate.getClass().getName(), p);
            }
        }
        return new InvalidStandardizerAction("Unknown action: " + act);
    }

    /**
     * Violations of the configuration schema (Xerces reports them with their "cvc-" constraint
     * code) make the configuration invalid. The reader also asks for DTD validation, which only
     * complains that a configuration has no DOCTYPE; those reports are ignored.
     */
    @Override
    public void error(SAXParseException e) throws SAXException {
        // Throwing stops the parse. A message without the "cvc-" prefix, or a null message, is
        // ignored and parsing goes on.
        if (e.getMessage() != null && e.getMessage().startsWith("cvc-")) {
            throw e;
        }
    }
}
