/*
 * Answers configuration questions from a supplied Properties object instead of the console, while
 * reusing the console class for all display methods. For each queried name it records the raw
 * property value, or NULL_VALUE when the property is absent, in qsAndAs, and getQsAndAs hands out
 * a copy of that record. A blank or missing value falls back to the parameter's default. The
 * resulting value must be allowed, and it is then stored on the parameter and in the shared answer
 * list.
 */
package beldetia.jchem.cartridge.config.io;

import beldetia.jchem.cartridge.config.params.ConfigurationParameter;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inspects property file when values are asked.
 *
 */
public class PropertiesUserIO extends CmdLineUserIO {
	private static final Logger logger = Logger.getLogger(PropertiesUserIO.class.getName());

	private Properties properties;
	
	/**
	 * Properties, in which questions and the actual answers are stored
	 */
	private Properties qsAndAs = new Properties(); 
	
	public PropertiesUserIO(Properties properties) {
		super();
		this.properties = properties;
	}

	/**
	 * Passwords are looked up in the properties like any other parameter, with no prompt and no
	 * masking.
	 */
	@Override
	public void queryPassword(ConfigurationParameter password) throws IOException {
		queryParameterValue(password);
	}
	
	@Override
	public void queryParameterValue(ConfigurationParameter configurationParameter) throws IOException {
		if (logger.isLoggable(Level.FINEST)) logger.finest("configurationParameter=" + configurationParameter);
		
		String configName = configurationParameter.getName();
		
		String configValue = properties.getProperty(configName);

		// Records the value before any default is applied, so an empty property is kept as empty
		// and a missing one is kept as NULL_VALUE.
		qsAndAs.setProperty(configName, configValue == null ? ConfigurationParameter.NULL_VALUE : configValue);
		
		// Example: property absent and default n gives n; with no usable default the value stays
		// null or empty and is only logged.
		if (configValue == null || configValue.length() == 0) {
			if (configurationParameter.hasDefaultValue()) {
				// use default value if desired
				configValue = configurationParameter.getDefaultValue();
			} else {
				// property has no default value... log it
				if (logger.isLoggable(Level.INFO)) {
					logger.info("Unspecified parameter " + configurationParameter.getName() + " has no default value");
				}
			}
		}
		
		// A missing value with no default passes only when the parameter has no allowed-value
		// list; a disallowed value throws instead of asking again.
		if (!configurationParameter.isAllowedValue(configValue)) {
			throw new IllegalArgumentException("Value '" +
				configValue + "' is not allowed for " +
				configurationParameter.getName() + ". Allowed values are: " + 
				configurationParameter.getAllowedValues());
		}
		
		if (logger.isLoggable(Level.FINEST)) logger.finest("configValue=" + configValue);
		
		configurationParameter.setUserInput(configValue);
		
		updateUserInput(configurationParameter);		
	}

	/**
	 * @return the qsAndAs
	 */
	public Properties getQsAndAs() {
		// A fresh copy, so changes a caller makes to the result never reach the recorded answers.
		Properties result = new Properties();
		
		for (String name : qsAndAs.stringPropertyNames()) {
			String value = qsAndAs.getProperty(name);
			result.setProperty(name, value);
		}
		
		return result;
	}

}
