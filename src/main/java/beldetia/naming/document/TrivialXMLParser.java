package beldetia.naming.document;

import beldetia.naming.document.annotate.XmlToHtmlConverter;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Parses an XML document into a converter's events without validation and without fetching
 * the document type definition (patent XML names DTDs that are not at hand).
 */
public class TrivialXMLParser {

    private TrivialXMLParser() {
    }

    public static void process(InputStream in, XmlToHtmlConverter handler) throws IOException, SAXException {
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            // Namespace awareness fills localName, which the converter uses before qName.
            f.setNamespaceAware(true);
            f.setValidating(false);
            // Without this, the DTD named in the doctype would be fetched even without validation.
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // External general entities are not resolved, so their text is left out.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            SAXParser p = f.newSAXParser();
            p.parse(in, handler);
        } catch (ParserConfigurationException ex) {
            // Configuration failures reach callers as SAXException.
            throw new SAXException(ex);
        }
    }
}
