package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.module.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A GUI module described in XML:
 * <pre>
 * &lt;module&gt;
 *   &lt;action id="copy" class="my.CopyAction" name="'C'Copy" tooltip="..." accelerator="ctrl C" icon="/path.png"/&gt;
 *   &lt;toolbar id="main" row="0" index="0"&gt; &lt;item ref="copy"/&gt; &lt;separator/&gt; ... &lt;/toolbar&gt;
 *   &lt;menubar&gt; &lt;menu name="'E'Edit"&gt; &lt;item ref="copy"/&gt; &lt;separator/&gt; &lt;menu ...&gt;...&lt;/menu&gt; &lt;/menu&gt; &lt;/menubar&gt;
 * &lt;/module&gt;
 * </pre>
 * Action classes need a public no-argument constructor.
 */
public class DefaultModuleConfiguration {

    /** One action of the configuration. */
    public static final class ActionSpec {
        public final String id;
        public final String className;
        public final String name;
        public final String tooltip;
        public final String accelerator;
        public final String icon;

        /**
         * id and class are read even when absent. The optional attributes are null when absent, so
         * callers can tell absent from set.
         */
        ActionSpec(Element e) {
            id = e.getAttribute("id");
            className = e.getAttribute("class");
            name = attr(e, "name");
            tooltip = attr(e, "tooltip");
            accelerator = attr(e, "accelerator");
            icon = attr(e, "icon");
        }
    }

    /** A toolbar or menu: its id or label and its entries (action ids, null for a separator, or submenus). */
    public static final class GroupSpec {
        public final String id;
        public final String name;
        public final int row;
        public final int index;
        /** Action ids, {@code null} for separators, or nested {@link GroupSpec}s. */
        public final List<Object> entries = new ArrayList<>();

        /**
         * row and index are 0 when missing or not integers.
         */
        GroupSpec(Element e) {
            id = e.getAttribute("id");
            name = attr(e, "name");
            row = intAttr(e, "row");
            index = intAttr(e, "index");
            // Only direct children are read, in document order. Nested menus become nested
            // GroupSpecs, and other elements, text and comments are skipped.
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element c = (Element) n;
                    switch (c.getTagName()) {
                        case "item": entries.add(c.getAttribute("ref")); break;
                        // null marks a separator in entries.
                        case "separator": entries.add(null); break;
                        case "menu": entries.add(new GroupSpec(c)); break;
                        default: break;
                    }
                }
            }
        }
    }

    private final List<ActionSpec> actions = new ArrayList<>();
    private final List<GroupSpec> toolBars = new ArrayList<>();
    private final List<GroupSpec> menus = new ArrayList<>();

    /**
     * Reads the XML.
     * @throws ConfigurationException if the stream is null or not such a document
     */
    public DefaultModuleConfiguration(InputStream in) throws ConfigurationException {
        // Checked first, so a null stream gives a ConfigurationException rather than a parser
        // error.
        if (in == null) {
            throw new ConfigurationException("No GUI module configuration");
        }
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Entity references are kept as reference nodes instead of being expanded into the
            // tree.
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ConfigurationException("Cannot read the GUI module configuration", e);
        }
        Element root = doc.getDocumentElement();
        // The root element must be <module>; any other document is rejected.
        if (!"module".equals(root.getTagName())) {
            throw new ConfigurationException("Not a GUI module configuration: <" + root.getTagName() + ">");
        }
        // getElementsByTagName searches all descendants, so <action> and <toolbar> elements count
        // at any depth, in document order. Menus come only from the direct <menu> children of each
        // <menubar>.
        NodeList nl = root.getElementsByTagName("action");
        for (int i = 0; i < nl.getLength(); i++) {
            actions.add(new ActionSpec((Element) nl.item(i)));
        }
        nl = root.getElementsByTagName("toolbar");
        for (int i = 0; i < nl.getLength(); i++) {
            toolBars.add(new GroupSpec((Element) nl.item(i)));
        }
        nl = root.getElementsByTagName("menubar");
        for (int i = 0; i < nl.getLength(); i++) {
            for (Node n = nl.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "menu".equals(((Element) n).getTagName())) {
                    menus.add(new GroupSpec((Element) n));
                }
            }
        }
    }

    /**
     * The live internal list is returned, so changes by a caller are seen by later readers.
     */
    public List<ActionSpec> getActions() {
        return actions;
    }

    public List<GroupSpec> getToolBars() {
        return toolBars;
    }

    /** The top level menus of the menu bar; empty if the module has none. */
    public List<GroupSpec> getMenus() {
        return menus;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /**
     * " 2 " gives 2; "x" or a missing attribute gives 0.
     */
    private static int intAttr(Element e, String name) {
        try {
            return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
