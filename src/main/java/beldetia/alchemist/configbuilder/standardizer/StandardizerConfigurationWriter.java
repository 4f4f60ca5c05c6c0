package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigElement;

import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes config elements as a Standardizer configuration XML (the form
 * {@link StandardizerConfigurationReader} reads): each element stores itself
 * under {@code StandardizerConfiguration/Actions}. The stream is closed after
 * writing.
 */
public class StandardizerConfigurationWriter extends AbstractConfigurationWriter {

    /**
     * Written as the "Version" attribute of the root element.
     */
    private static final String VERSION = "0.1";

    /**
     * @param outputStream the stream to write; closed by
     * {@link #writeConfiguration(ConfigElement[])}
     */
    public StandardizerConfigurationWriter(OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public void writeConfiguration(ConfigElement[] elements) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("StandardizerConfiguration");
        root.addAttribute("Version", VERSION);
        Element actions = root.addElement("Actions");
        // Stored in array order, each element adding its own children under Actions, so the array
        // order is the order in the file.
        for (ConfigElement element : elements) {
            element.store(actions);
        }
        OutputFormat format = OutputFormat.createPrettyPrint();
        // The XML declaration and the bytes written both use UTF-8, because the writer is given a
        // raw stream.
        format.setEncoding("UTF-8");
        try {
            XMLWriter writer = new XMLWriter(outputStream, format);
            writer.write(document);
            // Flushed so buffered output reaches the stream before it is closed.
            writer.flush();
        } finally {
            // Closed even when the XML writer fails; the stream cannot be used after this call.
            outputStream.close();
        }
    }
}
