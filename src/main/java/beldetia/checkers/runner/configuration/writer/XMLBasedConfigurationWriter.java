package beldetia.checkers.runner.configuration.writer;

import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerDescriptor;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes checkers as the XML configuration that {@link XMLBasedConfigurationReader} reads back:
 * class, custom name, fix mode, fixer and settings of each. Invalid checkers are left out.
 */
public class XMLBasedConfigurationWriter {

    /**
     * @throws IllegalStateException when the XML cannot be written to the stream
     */
    public void writeConfiguration(List<StructureChecker> checkers, OutputStream output) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(XMLBasedConfigurationReader.ROOT);
            doc.appendChild(root);
            for (StructureChecker checker : checkers) {
                // Entries that could not be read are dropped from the saved configuration.
                if (checker instanceof InvalidChecker) {
                    continue;
                }
                StructureCheckerDescriptor d = checker.getDescriptor();
                Element e = doc.createElement(XMLBasedConfigurationReader.CHECKER);
                // Always the class name, never a token, so reading back does not depend on the
                // registry's tokens.
                e.setAttribute("class", checker.getClass().getName());
                // A missing name attribute reads back as null, meaning no custom name.
                if (d.getCustomName() != null) {
                    e.setAttribute("name", d.getCustomName());
                }
                // The fix mode is always written, even the default, so the reader takes it as
                // given instead of deriving it from the fixer.
                e.setAttribute("fixMode", d.getFixMode().name());
                if (d.getFixerClassName() != null) {
                    e.setAttribute("fixer", d.getFixerClassName());
                }
                // Keys are the aliases setProperty matches, and values are in the text form
                // convert reads back.
                for (Map.Entry<String, String> p : ConfigurationReader.getProperties(checker).entrySet()) {
                    Element pe = doc.createElement(XMLBasedConfigurationReader.PROPERTY);
                    pe.setAttribute("name", p.getKey());
                    pe.setAttribute("value", p.getValue());
                    e.appendChild(pe);
                }
                root.appendChild(e);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Indent width property of the JDK's built-in transformer; INDENT alone leaves the
            // width to the implementation.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(doc), new StreamResult(output));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IllegalStateException("Cannot write the checker configuration", e);
        }
    }
}
