package beldetia.standardizer.configuration.writer;

import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.io.OutputStream;

/**
 * Writes a {@link StandardizerConfiguration} in a form its reader reads back. The base class
 * writes the XML form of {@link StandardizerXMLWriter}; subclasses may choose other forms.
 */
public class StandardizerConfigurationWriter {

    /**
     * Writes the configuration to the stream, which stays open.
     *
     * @throws java.io.UncheckedIOException if writing fails
     */
    public void writeConfiguration(StandardizerConfiguration configuration, OutputStream out) {
        // A new XML writer on each call. StandardizerXMLWriter overrides this method, so the call
        // does not come back here.
        new StandardizerXMLWriter().writeConfiguration(configuration, out);
    }
}
