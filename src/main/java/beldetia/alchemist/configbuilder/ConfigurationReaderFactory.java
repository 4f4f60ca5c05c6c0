package beldetia.alchemist.configbuilder;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Factory class the creates new ConfigurationReader instances based on the essence of the configuration string parameter.
 * <br/>
 * E.g. if the configuration string is the file path of a valid configuration, the created ConfigurationReader
 * will be capable of reading elements of the given configuration.
 * 
 */
public final class ConfigurationReaderFactory {

    private ConfigurationReaderFactory() {
	// not meant to instantiate
    }
	
    public static StandardizerConfigurationReader createStandardizerConfigurationReader(String configurationString) {
	// The string's bytes use the platform default charset.
	InputStream inputStream = new ByteArrayInputStream(configurationString.getBytes());
	return createStandardizerConfigurationReader(inputStream);
    }
    
    public static StandardizerConfigurationReader createStandardizerConfigurationReader(File configurationFile)
    	throws FileNotFoundException
    {
	// The file stream is handed to the reader; this factory never closes it.
	InputStream inputStream = new FileInputStream(configurationFile);
	return createStandardizerConfigurationReader(inputStream);
    }
     
    
    public static StandardizerConfigurationReader createStandardizerConfigurationReader(InputStream inputStream) {
	// A new element factory is built from the bundled standardizer configuration on every call,
	// without license checks.
	ConfigElementFactory factory = new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");
	return new StandardizerConfigurationReader(factory, inputStream);
    }
    
}
