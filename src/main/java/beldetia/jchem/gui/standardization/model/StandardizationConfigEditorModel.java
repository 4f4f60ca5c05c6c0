/*
 * Converts a standardizer configuration between XML text and a StandardizerConfiguration object
 * for an editor, alongside a category and a file name. The constructor parses the string once.
 * getConfigString writes the current object back to XML on every call, so changes made through
 * setConfigElements or to the object from getConfig appear in its output.
 */
package beldetia.jchem.gui.standardization.model;

import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerXMLReader;
import beldetia.standardizer.configuration.writer.StandardizerXMLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class StandardizationConfigEditorModel {

	private String configFileName;
	private String category;
	private StandardizerConfiguration config;

	public StandardizationConfigEditorModel(String category, String stConfig) {
	    this.category = category;
	    setConfigString(stConfig);
	}

	public String getConfigFileName() {
	    return configFileName;
	}

	public void setConfigFileName(String configFileName) {
	    this.configFileName = configFileName;
	}

	public String getConfigString() {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    StandardizerXMLWriter writer = new StandardizerXMLWriter();
	    writer.writeConfiguration(config, baos);
	    // The no-argument toString decodes with the platform default charset, the same one
	    // getBytes uses when the configuration is parsed.
	    return baos.toString();
	}

	public String getCategory() {
	    return category;
	}

	public StandardizerConfiguration getConfig() {
	    return config;
	}

	public void setConfigElements(StandardizerConfiguration config) {
	    this.config = config;
	}

	private void setConfigString(String stConfig) {
	    // A null string gives a new empty configuration instead of going to the XML reader.
	    if (stConfig == null) {
		config = new StandardizerConfiguration();
	    } else {
		StandardizerXMLReader reader = new StandardizerXMLReader(
				new ByteArrayInputStream(stConfig.getBytes()));
		config = reader.getConfiguration();
	    }
	}

}
