package beldetia.jep.function;

import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;

import java.io.ByteArrayInputStream;

/**
 * A utility class to Checkers configuration I/O.
 */
public class ConfigurationIOUtility {

    /**
     * Builds a reader for either an XML configuration or an action string, picking the format from
     * the leading text once escaped quotes are undone.
     */
    public static ConfigurationReader initializeReader(String configuration) {
        //Escaped quotation marks are turned back into plain ones, which the
        //custom format expects.
        configuration = configuration.replace("\\\"", "\"");

        ConfigurationReader reader = null;
        if (!isXML(configuration)) {
            // it is an action string
            reader = new ActionStringBasedConfigurationReader(configuration);
        } else {
            // The bytes come from the platform default charset, so non-ASCII text in the XML
            // relies on that charset matching the declared encoding.
            reader = new XMLBasedConfigurationReader(new ByteArrayInputStream(configuration.getBytes()));
        }
        return reader;
    }

    /**
     * Tells an XML configuration apart from an action string.
     * @param string the questionable string.
     * @return <code>true</code> if the argument looks like an xml.
     */
    private static boolean isXML(String string) {

        // Leading whitespace is ignored, so an indented XML document is still recognised; anything
        // else is treated as an action string.
        String toCheck = string.trim();

        return toCheck.startsWith("<?xml")
                || toCheck.startsWith("<?XML")
                || toCheck.startsWith("<checkers")
                || toCheck.startsWith("<!--");
    }
}
