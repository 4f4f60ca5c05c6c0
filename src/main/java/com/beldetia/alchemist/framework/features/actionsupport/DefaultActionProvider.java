package com.beldetia.alchemist.framework.features.actionsupport;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Action provider reading its actions and menus from an XML resource:
 * <pre>
 * &lt;actions&gt;
 *   &lt;action id="next" class="...NextAction" name="&amp;Next" tooltip="..." icon="/path.png" accelerator="meta N"&gt;
 *     &lt;property key="confirmation-title" value="..."/&gt;
 *   &lt;/action&gt;
 *   &lt;action id="showall" class="...ShowAllAction" toggle="true"/&gt;
 *   &lt;menu id="preferences" name="Preferences"&gt;
 *     &lt;item id="help"/&gt;&lt;separator/&gt;&lt;item id="exit"/&gt;&lt;menu id="more"/&gt;
 *   &lt;/menu&gt;
 * &lt;/actions&gt;
 * </pre>
 * An action class needs a public default constructor. Actions are created on
 * first request and set up by the configurer. An ampersand in the name marks
 * the mnemonic.
 */
public class DefaultActionProvider implements ActionProvider {

    private static final Logger LOGGER = Logger.getLogger(DefaultActionProvider.class.getName());

    private final String resourcePath;
    private final DefaultActionConfigurer configurer;
    /**
     * Stays null until the first request. getActionElements then fills it, menus and menuNames in
     * one pass, and never reads again.
     */
    private Map<String, Element> actionElements = null;
    private final Map<String, List<String>> menus = new HashMap<String, List<String>>();
    private final Map<String, String> menuNames = new HashMap<String, String>();
    private final Map<String, Action> actions = new HashMap<String, Action>();

    /**
     * @param resourcePath class path resource of the action definitions
     * @param configurer sets up each created action
     */
    public DefaultActionProvider(String resourcePath, DefaultActionConfigurer configurer) {
        this.resourcePath = resourcePath;
        this.configurer = configurer;
    }

    @Override
    public synchronized Action getAction(String id) {
        // Only created actions are cached. A class that fails to load is tried again, with a new
        // warning, on each request for that id.
        Action action = actions.get(id);
        if (action == null) {
            Element element = getActionElements().get(id);
            if (element != null) {
                action = createAction(element);
                if (action != null) {
                    actions.put(id, action);
                }
            }
        }
        return action;
    }

    @Override
    public synchronized List<String> getMenu(String id) {
        // Called only for its side effect: parsing fills menus and menuNames.
        getActionElements();
        List<String> menu = menus.get(id);
        // Null for an unknown id; otherwise a read-only view of the stored list.
        return menu == null ? null : Collections.unmodifiableList(menu);
    }

    @Override
    public synchronized String getMenuName(String id) {
        getActionElements();
        return menuNames.get(id);
    }

    private Map<String, Element> getActionElements() {
        if (actionElements == null) {
            // Assigned before reading, so a missing or unreadable resource is not retried. Later
            // calls get the empty or partly filled map. The map keeps document order.
            actionElements = new LinkedHashMap<String, Element>();
            try (InputStream in = DefaultActionProvider.class.getResourceAsStream(resourcePath)) {
                if (in == null) {
                    LOGGER.log(Level.WARNING, "Action definitions not found: ''{0}''", resourcePath);
                    return actionElements;
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setExpandEntityReferences(false);
                Document document = factory.newDocumentBuilder().parse(in);
                NodeList children = document.getDocumentElement().getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    // Text and comment nodes between the elements are skipped.
                    if (!(children.item(i) instanceof Element)) {
                        continue;
                    }
                    Element element = (Element) children.item(i);
                    if ("action".equals(element.getTagName())) {
                        // With a duplicate id, the later element replaces the earlier one.
                        actionElements.put(element.getAttribute("id"), element);
                    } else if ("menu".equals(element.getTagName())) {
                        readMenu(element);
                    }
                }
            } catch (Exception e) {
                // Elements read before the failure stay in the maps.
                LOGGER.log(Level.WARNING, "Can not read action definitions '" + resourcePath + "'", e);
            }
        }
        return actionElements;
    }

    private void readMenu(Element menu) {
        List<String> entries = new ArrayList<String>();
        NodeList children = menu.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                String tag = ((Element) child).getTagName();
                if ("separator".equals(tag)) {
                    // Only top-level menu elements are read. A nested menu adds only a reference,
                    // so its entries must be defined in its own top-level menu element.
                    entries.add(SEPARATOR);
                } else if ("item".equals(tag)) {
                    entries.add(((Element) child).getAttribute("id"));
                } else if ("menu".equals(tag)) {
                    entries.add(SUBMENU_PREFIX + ((Element) child).getAttribute("id"));
                }
            }
        }
        menus.put(menu.getAttribute("id"), entries);
        // Without a name attribute, the menu shows its id.
        menuNames.put(menu.getAttribute("id"), menu.hasAttribute("name") ? menu.getAttribute("name") : menu.getAttribute("id"));
    }

    private Action createAction(Element element) {
        String className = element.getAttribute("class");
        Action action;
        try {
            // Initializes the class so its static initializers run, using this class's loader.
            Class<?> actionClass = Class.forName(className, true, DefaultActionProvider.class.getClassLoader());
            action = (Action) actionClass.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            LOGGER.log(Level.WARNING, "Can not create action '" + element.getAttribute("id") + "' of class '" + className + "'", e);
            return null;
        }
        if (element.hasAttribute("name")) {
            String name = element.getAttribute("name");
            // Only the first ampersand counts. "E&xit" gives mnemonic 'X' and name "Exit". A
            // trailing "Save&" stays unchanged, without a mnemonic.
            int index = name.indexOf('&');
            if (index >= 0 && index + 1 < name.length()) {
                action.putValue(Action.MNEMONIC_KEY, (int) Character.toUpperCase(name.charAt(index + 1)));
                name = name.substring(0, index) + name.substring(index + 1);
            }
            action.putValue(Action.NAME, name);
        }
        if (element.hasAttribute("tooltip")) {
            action.putValue(Action.SHORT_DESCRIPTION, element.getAttribute("tooltip"));
        }
        if (element.hasAttribute("help")) {
            action.putValue(Action.LONG_DESCRIPTION, element.getAttribute("help"));
        }
        if (element.hasAttribute("icon")) {
            // Resolved against this class; a leading slash means the class path root. An icon that
            // is not found is skipped.
            URL url = DefaultActionProvider.class.getResource(element.getAttribute("icon"));
            if (url != null) {
                action.putValue(Action.SMALL_ICON, new ImageIcon(url));
            }
        }
        if (element.hasAttribute("accelerator")) {
            String stroke = element.getAttribute("accelerator");
            // "meta N" becomes "ctrl N" on systems other than macOS. Every occurrence of "meta" is
            // replaced. An unparsable stroke gives a null accelerator.
            if (!System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
                stroke = stroke.replaceAll("meta", "ctrl");
            }
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(stroke));
        }
        // Only "true", in any case, marks a toggle action. It starts unselected.
        if (Boolean.parseBoolean(element.getAttribute(TOGGLE))) {
            action.putValue(TOGGLE, Boolean.TRUE);
            action.putValue(Action.SELECTED_KEY, Boolean.FALSE);
        }
        action.putValue(Action.ACTION_COMMAND_KEY, element.getAttribute("id"));
        // Finds property elements at any depth. They are put after the attributes, so a property
        // with the same key replaces an attribute value.
        NodeList properties = element.getElementsByTagName("property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            action.putValue(property.getAttribute("key"), property.getAttribute("value"));
        }
        // Runs last, so the configurer sees every value. Without a configurer, the action holds no
        // application.
        if (configurer != null) {
            configurer.setUp(action);
        }
        return action;
    }
}
