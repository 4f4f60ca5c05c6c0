package beldetia.standardizer.configuration.reader;

import beldetia.standardizer.StandardizerActionFactory;
import beldetia.standardizer.StandardizerLogger;
import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Parser for XML representations of standardizer configurations.
 *
 */
public class StandardizerXMLReader implements StandardizerConfigurationReader {

    private static final String ERROR_PREFIX = "The provided XML configuration is not valid! Cause:\n";
    
    private final InputStream inputStream;

    /**
     * Configuration representation initialized on calling {@link StandardizerXMLReader#getConfiguration()}.
     */
    private final StandardizerConfiguration configuration = new StandardizerConfiguration();

    /**
     * Handles the sax parsing events, initializes configuration.
     */
    private final StandardizerSAXHandler handler;

    /** Internal path for the XSD specifying the XML configuration format of the standardizer configurations */
    private static final String SCHEMA_PATH = "/beldetia/standardizer/resource/standardizerConfiguration.xsd";

    private static final Logger logger = StandardizerLogger.getLogger();

    /**
     * Instantiates a new <code>StandardizerXMLReader</code> for parsing {@link StandardizerConfiguration}s.
     * @param inputStream
     */
    public StandardizerXMLReader(InputStream inputStream) {
        this.inputStream = inputStream;
        handler = new StandardizerSAXHandler(configuration);
    }

    /**
     * Instantiates a new <code>StandardizerXMLReader</code> for the given XML representation of the configuration,
     * and with a custom <code>StandardizerActionFactory</code>. 
     * @param inputStream
     * @param factory
     */
    public StandardizerXMLReader(InputStream inputStream, StandardizerActionFactory factory) {
        this.inputStream = inputStream;
        handler = new StandardizerSAXHandler(configuration, factory);
    }

    /**
     * Returns the the corresponding {@link StandardizerConfiguration} for the instance's 
     * XML configuration representation
     * @return the parsed configuration
     * @throws IllegalArgumentException if the XML configuration is not valid
     * @see StandardizerXMLReader#isValidXMLConfiguration(java.io.InputStream) 
     */
    @Override
    public StandardizerConfiguration getConfiguration() throws IllegalArgumentException {
        // Parsing runs only while the configuration is empty, so later calls return the cached
        // result without reading the stream again. A stream that parses to no actions is read
        // again on the next call.
        if (configuration.isEmpty()) {
            try {
                // validating SAXParsers need an XSD reference
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Validation uses the schema from getSchema, so elements that break the XSD are
                // reported as SAX errors.
                factory.setValidating(true);
                factory.setSchema(getSchema());
                // do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                SAXParser parser = factory.newSAXParser();
                parser.parse(inputStream, handler);
            } catch (SAXException e) { // SAX parsing error
                // Clears any actions the handler added before the failure, so a later call starts
                // from an empty configuration.
                configuration.clear();
                logger.log(Level.SEVERE, "Standardizer XML parse SAX error: ", e);
                // Every checked parse failure is turned into IllegalArgumentException, and the
                // cause is kept only in the log.
                throw new IllegalArgumentException(ERROR_PREFIX + e.getMessage());
            } catch (ParserConfigurationException e) { // parser configuration error
                configuration.clear();
                logger.log(Level.SEVERE, "Standardizer XML parser configuration error: ", e);
                throw new IllegalArgumentException(ERROR_PREFIX + e.getMessage());
            } catch (IOException e) { // input error
                configuration.clear();
                logger.log(Level.SEVERE, "Standardizer XML parser input error: ", e);
                throw new IllegalArgumentException(ERROR_PREFIX + e.getMessage());
            }
        }
        return configuration;
    }

    /**
     * Sets the path of the config file containing the configuration.
     * @param path
     */
    @Override
    public void setPath(String path) {
        this.handler.setPath(path);
    }

    /**
     * Utility for determining whether the argument input streams content is represents a valid XML configuration
     * representation. Content is validated on a corresponding XSD schema.
     * @param inputStream
     * @return <code>True</code> if XML representation is valid according to the XSD schema, <code>False</code> othervise
     * @see StandardizerXMLReader#SCHEMA_PATH
     */
    public static boolean isValidXMLConfiguration(InputStream inputStream) {
        try {
            Schema schema = getSchema();
            Validator validator = schema.newValidator();
            // do not load external DTDs or resolve external entities
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // This consumes the stream, so the caller must supply a fresh or reset stream before
            // parsing it.
            validator.validate(new StreamSource(inputStream));
            return true;
        } catch (SAXException e) { // SAX parsing error
            // totally normal to reach this part in case of actionstring configurations, no error logging needed
            return false;
        } catch (IOException e) { // input error
            // totally normal to reach this part in case of actionstring configurations, no error logging needed
            return false;
        }
    }

    /**
     * Returns the schema for the XML format of standardizer configurations.
     * @return the schema loaded from {@link StandardizerXMLReader#SCHEMA_PATH}
     * @throws SAXException if the schema cannot be loaded
     */
    private static Schema getSchema() throws SAXException {
        // create a SchemaFactory capable of understanding WXS schemas
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

        // load a WXS schema, represented by a Schema instance
        return schemaFactory.newSchema(StandardizerConfiguration.class.getResource(SCHEMA_PATH));
    }
}
