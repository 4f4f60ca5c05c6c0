/*
 * Describes one configuration question: its name, prompt, help text, permitted values, default,
 * and the answer given. Instances come from JAXB binding of the annotated fields, from the create
 * factories, or from pipe-separated text lines that loadFrom parses into a map keyed by name.
 * Prompt and description text may name other parameters in square brackets, and the hint methods
 * replace each such name with that parameter's answer in parentheses. isAllowedValue,
 * hasUserInput, hasDefaultValue and isConfirmed are the checks the user-IO classes rely on.
 */
package beldetia.jchem.cartridge.config.params;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Holds parameter descriptions and default values.
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ConfigurationParameter {
	private static final Logger logger = Logger.getLogger(ConfigurationParameter.class.getName());

	
	/**
	 * Marker that PropertiesUserIO records for a question whose property was absent.
	 */
	public static final String NULL_VALUE = "NULL_VALUE"; 
	
	@XmlElement
	private String name;
	
	@XmlElement
	private String promptMessage;

	@XmlElement
	private String description;

	/**
	 * Values user can select
	 */
	@XmlElement
	private List<String> allowedValues;
	
	/**
	 * Values user can optionally select when allowedValues are null
	 */
	private List<String> optionalValues;

	@XmlElement
	private String defaultValue;

	/**
	 * Is a password when input?
	 */
	@XmlElement
	private boolean password;
	
	/**
	 * Is value allowed to be saved?
	 */
	@XmlElement
	private boolean valueToBeSaved;
	
	/**
	 * User input could be anything (if this field is used at all!) 
	 */
	private String userInput;
	
	protected ConfigurationParameter() {
		
	}

	public ConfigurationParameter(String name) {
		this.name = name;
	}
	
	/**
	 * Copies every field except optionalValues; the allowed-value list is shared rather than
	 * duplicated. A target with no name takes this name, a different name throws, and a target
	 * that is not a ConfigurationParameter fails the cast.
	 */
	public void copyTo(Object obj) {
		ConfigurationParameter other = (ConfigurationParameter)obj;
		if (other.name == null) {
			other.name = this.name;
		} else {
			if (!other.name.equals(this.name)) {
				throw new IllegalArgumentException("Other has name: " + other.name + " which is different from mine: " + this.name);
			}
		}
		other.promptMessage = promptMessage;
		other.description = description;
		other.allowedValues = allowedValues;
		other.defaultValue = defaultValue;
		other.password = password;
		other.valueToBeSaved = valueToBeSaved;
		other.userInput = userInput;
		
		if (logger.isLoggable(Level.FINEST)) logger.finest(this + " copied");
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Repeats until no "[" remains, replacing each bracketed name with the answer of the last
	 * matching parameter in parentheses. Example: "Schema for [user]" with user answered as scott
	 * gives "Schema for (scott)"; an unknown name gives "()".
	 */
	private String correctString(String inputString, List<ConfigurationParameter> configParameters) {
		if (configParameters == null || inputString == null) {
			return inputString;
		} else {
			String correctedString = inputString;
			int firstBracket = correctedString.indexOf("[");
			while (firstBracket != -1) {
				int closeBracket = firstBracket + correctedString.substring(firstBracket).indexOf("]");
				String changedString = "";
				for (ConfigurationParameter cp : configParameters) {
					if (cp.getName() != null && cp.getName().equals(correctedString.substring(firstBracket + 1, closeBracket))) {
						changedString = cp.getUserInput();
					}
				}
				correctedString = correctedString.substring(0, firstBracket) + "(" + changedString + ")" + correctedString.substring(closeBracket + 1, correctedString.length());
				firstBracket = correctedString.indexOf("[");
			}

			return correctedString;
		}
	}

	public String getPromptMessage() {
		return promptMessage;
	}
	
	public String getPromptMessageWithHint(List<ConfigurationParameter> configParameters) {
		return correctString(promptMessage, configParameters);
	}

	public String getDescription(List<ConfigurationParameter> configParameters) {
		return correctString(description, configParameters);
	}

	public List<String> getAllowedValues() {
		return allowedValues;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defValue) {
		this.defaultValue = defValue;
	}

	public boolean isPassword() {
		return password;
	}
	
	public boolean isValueToBeSaved() {
		return valueToBeSaved;
	}
	
	public void setValueToBeSaved(boolean valueToBeSaved) {
		this.valueToBeSaved = valueToBeSaved;
	}
	
	public String getUserInput() {
		return userInput;
	}

	public void setUserInput(String userInput) {
		this.userInput = userInput;
	}

	/**
	 * Blank lines and lines starting with # are skipped. A line with too few fields stops loading
	 * with IllegalArgumentException naming that line, and a later line with a duplicate name
	 * replaces the earlier entry.
	 */
	public static Map<String, ConfigurationParameter> loadFrom(InputStream instream) throws IOException {
		Map<String, ConfigurationParameter> paramMap = new HashMap<String, ConfigurationParameter>();
		
		BufferedReader br = new BufferedReader(new InputStreamReader(instream));
		String line = br.readLine();
		while (line != null) {
			try {
				ConfigurationParameter p = createConfigurationParameter(line);
				if (p != null) {
					paramMap.put(p.getName(), p);	
				}
			} catch (NoSuchElementException nsee) {
				nsee.printStackTrace();
				throw new IllegalArgumentException("Problem during processing '" + line + "'");
			}
			
			line = br.readLine();
		}
		if (logger.isLoggable(Level.FINEST)) logger.finest("Returning " + paramMap + "...");
		
		return paramMap;
	}

	public static Map<String, ConfigurationParameter> loadFromResource(String resourceFileName) throws IOException {
		// The resource name is resolved under a fixed package path, and the stream is closed after
		// parsing even when parsing fails.
		InputStream instream = ConfigurationParameter.class.getClassLoader().getResourceAsStream("beldetia/jchem/cartridge/install/" + resourceFileName);
		try {
			return loadFrom(instream);			
		} finally {
			instream.close();
		}
	}

	/**
	 * Recognized format: 
	 * <ol>
	 * <li>name
	 * <li>description
	 * <li>prompt message
	 * <li>allowed values (comma separated list)
	 * <li>default value
	 * <li>value to be saved
	 * </ol>
	 *   
	 * @param line
	 * @return A ConfigurationParameter or null for empty and comment lines
	 */
	private static ConfigurationParameter createConfigurationParameter(String line) {
		if (logger.isLoggable(Level.FINEST)) logger.finest("Processing line: " + line + "...");
		
		line = line.trim();
		if (line.length() == 0 || line.startsWith("#")) {
			return null;
		}
		
		// StringTokenizer skips empty fields, so "port|Help|Port||1521|y" yields only five tokens.
		// In that case 1521 is read as the allowed values, y as the default, and the sixth read
		// throws NoSuchElementException. An empty field therefore needs whitespace, as in "| |".
		StringTokenizer st = new StringTokenizer(line, "|");
		ConfigurationParameter p = new ConfigurationParameter(st.nextToken().trim());
		p.description = st.nextToken().trim();
		p.promptMessage = st.nextToken().trim();
		p.allowedValues = extractAllowedValues(st.nextToken().trim());
		p.defaultValue = st.nextToken().trim();
		// Only an exact lowercase "y" marks the value for saving.
		p.valueToBeSaved = st.nextToken().trim().equals("y");
		// Any name containing "password" makes the parameter a password.
		p.password = p.name.indexOf("password")!=-1;
		
		if (logger.isLoggable(Level.FINEST)) logger.finest("Returning " + p + "...");
		return p;
	}
	
	/**
	 * Always builds a non-password parameter.
	 */
	public static ConfigurationParameter create(String name, String description, String prompt, List<String> allowedValues, String defaultValue) {
		return create(name, false, description, prompt, allowedValues, defaultValue);
	}
		
	public static ConfigurationParameter create(String name, boolean password, String description, String prompt, List<String> allowedValues, String defaultValue) {
		ConfigurationParameter pp = new ConfigurationParameter(name);
		
		pp.password = password;
		pp.description = description;
		pp.promptMessage = prompt;
		pp.allowedValues = allowedValues;
		pp.defaultValue = defaultValue;

		return pp;
	}
	
	/**
	 * The description doubles as the prompt, and the default is "y" or "n".
	 */
	public static ConfigurationParameter createYesNo(String name, String description, boolean def) {
		List<String> allowedValues = new ArrayList<String>();
		allowedValues.add("y");
		allowedValues.add("n");
		return create(name, description, description, allowedValues, def ? "y" : "n");
	}

	/**
	 * A null return means no restriction, because isAllowedValue then accepts anything. "Enum:" is
	 * followed by a class name whose constants are lowercased via toString; a missing or non-enum
	 * class is logged and gives null. Otherwise "a, b ,c" becomes [a, b, c].
	 */
	private static List<String> extractAllowedValues(String nextToken) {
		nextToken = nextToken.trim();
		if (nextToken.length() == 0) {
			// no allowed values
			return null;
		} else if (nextToken.startsWith("Enum:")) {
			// an enum is provided as allowed values
			try {
				Class<?> allowedEnums = Class.forName(nextToken.substring(5));
				if (allowedEnums.isEnum()) {
					List<String> l = new ArrayList<String>();
					Object values[] = allowedEnums.getEnumConstants();
					for (Object value : values) {
						l.add(value.toString().toLowerCase());
					}
					
					return l;
				} else {
					if (logger.isLoggable(Level.SEVERE)) logger.severe("Enum for allowed values is not valid enum class");
					return null;
				}
			} catch (ClassNotFoundException e) {
				if (logger.isLoggable(Level.SEVERE)) logger.severe("Enum for allowed values not found");
				return null;
			}
		} else {
			// comma separated allowed values
			List<String> l = new ArrayList<String>();
			
			StringTokenizer st = new StringTokenizer(nextToken, ",");
			while (st.hasMoreTokens()) {
				String v = st.nextToken().trim();
				l.add(v);
				if (logger.isLoggable(Level.FINEST)) logger.finest("value added: '" + v + "'");
			}
			
			return l;
		}
	}

	/**
	 * Null, blank, and the single character "!" all count as no input.
	 */
	public boolean hasUserInput() {
		String ui = getUserInput();
		
		if (ui != null && ui.trim().length() > 0 && !ui.equals("!")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasDefaultValue() {
		String v = getDefaultValue();
		
		return (v != null && v.trim().length() > 0);
	}

	public void useDefault() {
		userInput = defaultValue;
	}

	@Override
	public String toString() {
		return "ConfigurationParameter [name=" + name + ", promptMessage=" + promptMessage + ", description=" + description + ", allowedValues=" + allowedValues + ", defaultValue=" + defaultValue + ", password=" + password + ", valueToBeSaved=" + valueToBeSaved + ", userInput=" + userInput + "]";
	}

	/**
	 * With no list, any value including null is allowed; otherwise the match is exact and
	 * case-sensitive.
	 */
	public boolean isAllowedValue(String value) {
		if (allowedValues == null) {
			// when we keep user input
			return true;
		}
		
		return allowedValues.contains(value);
	}

	public List<String> getOptionalValues() {
		return optionalValues;
	}

	public void setOptionalValues(List<String> optionalValues) {
		this.optionalValues = optionalValues;
	}

	/**
	 * Only "y" confirms; "Y" or "yes" return false.
	 */
	public boolean isConfirmed() {
		return (getUserInput() != null && getUserInput().equals("y"));
	}
}
