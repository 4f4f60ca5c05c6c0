package beldetia.standardizer.configuration.writer;

import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.StandardizerLogger;
import beldetia.standardizer.advancedactions.CreateGroupAction;
import beldetia.standardizer.advancedactions.StripSaltsAction;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a configuration as the XML that {@code StandardizerXMLReader} reads: one element per
 * action, named by its preferred XML token, with its id, its groups and its {@link Persistent}
 * fields as attributes (molecules in the field's format); salts and groups of the strip salts and
 * create group actions as {@code SaltDefinition} and {@code GroupDefinition} children.
 */
public class StandardizerXMLWriter extends StandardizerConfigurationWriter {

    private static final String VERSION = "1.0";
    /**
     * Molecules without a field format are written in the default encoded format, which the reader
     * recognizes.
     */
    private static final String MOLECULE_FORMAT = ConfigurationIOUtility.DEFAULT_FORMAT;

    @Override
    public void writeConfiguration(StandardizerConfiguration configuration, OutputStream out) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("StandardizerConfiguration");
            root.setAttribute("Version", VERSION);
            doc.appendChild(root);
            Element actions = doc.createElement("Actions");
            root.appendChild(actions);
            for (StandardizerAction action : configuration.getActions()) {
                Element element = createElement(doc, action, configuration.getGroupsOf(action));
                // Actions with no XML token are skipped with a warning, so they are missing when
                // the file is read back.
                if (element != null) {
                    actions.appendChild(element);
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Indentation width of 4 spaces, a property read by the JDK's built-in transformer.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            t.transform(new DOMSource(doc), new StreamResult(out));
            // The stream is flushed but not closed, as the base class documents.
            out.flush();
        } catch (ParserConfigurationException | TransformerException e) {
            // Checked failures are wrapped in UncheckedIOException, the documented exception.
            throw new UncheckedIOException(new IOException("Standardizer configuration can not be written", e));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Returns the element of one action, or null for an action with no XML token. */
    private Element createElement(Document doc, StandardizerAction action, List<String> groups) throws IOException {
        String[] tokens = action.getDescriptor().getXMLTokens();
        if (tokens.length == 0) {
            StandardizerLogger.getLogger().log(Level.WARNING, "Action can not be written: " + action);
            return null;
        }
        // The first XML token is the preferred one, and the reader maps it back through the
        // factory.
        Element element = doc.createElement(tokens[0]);
        if (action.getID() != null) {
            element.setAttribute("ID", action.getID());
        }
        if (!groups.isEmpty()) {
            element.setAttribute("Groups", String.join(",", groups));
        }
        // Superclass fields are written after subclass fields; a later field with the same name
        // overwrites the attribute.
        for (Class<?> c = action.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Persistent p = field.getAnnotation(Persistent.class);
                if (p != null) {
                    writeField(element, action, field, p);
                }
            }
        }
        if (action instanceof StripSaltsAction) {
            StripSaltsAction strip = (StripSaltsAction) action;
            for (int i = 0; i < strip.getSaltCount(); i++) {
                appendMolecule(doc, element, "SaltDefinition", "ID", strip.getSaltID(i), strip.getMolecule(i));
            }
        } else if (action instanceof CreateGroupAction) {
            CreateGroupAction create = (CreateGroupAction) action;
            for (int i = 0; i < create.getGroupCount(); i++) {
                appendMolecule(doc, element, "GroupDefinition", "abbr", create.getAbbreviation(i), create.getMolecule(i));
            }
        }
        return element;
    }

    private void appendMolecule(Document doc, Element parent, String name, String keyAttribute, String key, Molecule mol)
            throws IOException {
        Element child = doc.createElement(name);
        child.setAttribute(keyAttribute, key);
        child.setTextContent(ConfigurationIOUtility.encode(mol, MOLECULE_FORMAT).getMolecule());
        // The format goes on the action element, where the reader picks it up as the action's
        // "format" parameter. Each child sets the same value again.
        parent.setAttribute("Format", MOLECULE_FORMAT);
        parent.appendChild(child);
    }

    private void writeField(Element element, StandardizerAction action, Field field, Persistent p) throws IOException {
        Object value;
        try {
            field.setAccessible(true);
            value = field.get(action);
        } catch (IllegalAccessException | RuntimeException e) {
            StandardizerLogger.getLogger().log(Level.WARNING, "Field can not be written: " + field, e);
            return;
        }
        // Null fields are left out, so on reading back the action keeps its own default.
        if (value == null) {
            return;
        }
        // Alias or field name, case kept. The reader lower-cases attribute names anyway.
        String name = p.alias().isEmpty() ? field.getName() : p.alias();
        String text;
        // A reaction with no field format is written as CXSMARTS. A reaction with a format is a
        // Molecule and takes the next branch with that format.
        if (value instanceof RxnMolecule && p.format().isEmpty()) {
            text = ConfigurationIOUtility.encode((RxnMolecule) value).getMolecule();
        } else if (value instanceof Molecule) {
            text = ConfigurationIOUtility.encode((Molecule) value, p.format().isEmpty() ? MOLECULE_FORMAT : p.format()).getMolecule();
        } else if (value instanceof MolAtom) {
            Molecule holder = new Molecule();
            // A clone is added to the holder, not the action's own atom.
            holder.add(((MolAtom) value).clone());
            text = ConfigurationIOUtility.encode(holder, p.format().isEmpty() ? MOLECULE_FORMAT : p.format()).getMolecule();
        } else {
            // Other values use String.valueOf, for example a boolean as true or false.
            text = String.valueOf(value);
        }
        element.setAttribute(name, text);
    }
}
