package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an XML configuration:
 * <pre>
 * &lt;checkers&gt;
 *   &lt;checker class="beldetia.checkers.RadicalChecker" fixMode="FIX" fixer="beldetia.fixers.RemoveRadicalFixer"/&gt;
 *   &lt;checker token="ratom" name="Linker R-atoms"&gt;
 *     &lt;property name="all" value="false"/&gt;
 *   &lt;/checker&gt;
 * &lt;/checkers&gt;
 * </pre>
 * A checker is named by its class or action string token; {@code name} is a custom name,
 * {@code fixMode} one of FIX, ASK, DO_NOT_FIX, {@code fixer} a fixer class or token. A document
 * that cannot be parsed gives a single {@link InvalidChecker}.
 */
public class XMLBasedConfigurationReader extends ConfigurationReader {

    public static final String ROOT = "checkers";
    public static final String CHECKER = "checker";
    public static final String PROPERTY = "property";

    private final InputStream input;

    public XMLBasedConfigurationReader(InputStream input) {
        this.input = input;
    }

    @Override
    protected List<StructureChecker> readCheckers() {
        List<StructureChecker> list = new ArrayList<>();
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE makes the parse fail, so no DTD or external entity is read. Such a file
            // reads as a single InvalidChecker. A parser without this feature throws
            // ParserConfigurationException, which is caught below.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder builder = f.newDocumentBuilder();
            // Fatal errors end the parse with an exception that is caught below.
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
                @Override
                public void fatalError(org.xml.sax.SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            doc = builder.parse(input);
        } catch (ParserConfigurationException | SAXException | IOException | IllegalArgumentException e) {
            list.add(new InvalidChecker("XML configuration", "Cannot read the configuration: " + e.getMessage()));
            return list;
        }
        // Checker elements are found at any depth, in document order; the root element's name is
        // not checked.
        NodeList entries = doc.getDocumentElement().getElementsByTagName(CHECKER);
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            // getAttribute gives "" for a missing attribute, so class wins over token. An entry
            // with neither reaches createChecker as "" and becomes an unknown checker.
            String type = !e.getAttribute("class").isEmpty() ? e.getAttribute("class") : e.getAttribute("token");
            Map<String, String> properties = new LinkedHashMap<>();
            NodeList children = e.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node n = children.item(j);
                // Only direct property children count; nested elements further down are ignored.
                if (n instanceof Element && PROPERTY.equals(n.getNodeName())) {
                    properties.put(((Element) n).getAttribute("name"), ((Element) n).getAttribute("value"));
                }
            }
            list.add(createChecker(type, properties, emptyToNull(e.getAttribute("name")),
                    emptyToNull(e.getAttribute("fixMode")), emptyToNull(e.getAttribute("fixer"))));
        }
        return list;
    }

    /**
     * Missing attributes come back from DOM as "", so they are mapped to null to let createChecker
     * apply its defaults.
     */
    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
