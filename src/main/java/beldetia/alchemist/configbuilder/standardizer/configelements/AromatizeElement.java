/*
 * Configures the Aromatize standardizer step with one Type setting, which must be basic, general
 * or loose, with general as the default. setType rejects any other value with
 * IllegalArgumentException before it changes state, then fires a Type change event and
 * re-validates. store writes the value as the Type attribute of an Aromatize XML element.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

/**
 * 'Aromatize' standardizer element config.
 */
public class AromatizeElement 
	extends ConfigElement 
{

	public static final String PROPERTY_KEY_TYPE = "Type";				// String 
	
	public static final String PROPERTY_VALUE_BASIC = "basic";
	public static final String PROPERTY_VALUE_GENERAL = "general";		// default value
	public static final String PROPERTY_VALUE_LOOSE = "loose";
	
	/**
	 * The accepted values are held in lower case, and both setType and validate use a
	 * case-sensitive contains, so "Basic" is rejected.
	 */
	private static final Collection<String> VALID_TYPE = Arrays.asList(new String[] {
		PROPERTY_VALUE_BASIC,
		PROPERTY_VALUE_GENERAL,
		PROPERTY_VALUE_LOOSE
	});
	
	
	private String type = PROPERTY_VALUE_GENERAL;
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isDefault()
	 */
	public boolean isDefault() {
		return type.equals(PROPERTY_VALUE_GENERAL);
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		Element e = super.store(parent, "Aromatize");
		e.addAttribute("Type", type);
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#validate()
	 */
	protected void validate() {
		// This is always true after a successful setType, because setType already filters against
		// the same list.
		setValid(VALID_TYPE.contains(type));
	}
	
	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 * @throws IllegalArgumentException if the specified type is not in the supported type list
	 */
	public void setType(String type) 
		throws IllegalArgumentException
	{
		// The check runs before any assignment, so a rejected value keeps the old type and fires
		// no event.
		if (!VALID_TYPE.contains(type)) {
			throw new IllegalArgumentException("Allowed values: " + VALID_TYPE.toString());
		}
		String oldType = this.type;
		this.type = type;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TYPE, oldType, type);
		validate();
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#clone()
	 */
	public AromatizeElement clone() 
		throws CloneNotSupportedException 
	{
		return (AromatizeElement) super.clone();
	}


	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isLicensed()
	 */
	public boolean isLicensed() {
		return true;
	}
	
}
