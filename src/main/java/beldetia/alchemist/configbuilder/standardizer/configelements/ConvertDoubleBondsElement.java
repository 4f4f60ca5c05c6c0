/*
 * Configures the ConvertDoubleBonds standardizer step with one Type, Wiggly (the default) or
 * Crossed. setType checks the value case-insensitively, keeps the caller's spelling, fires a Type
 * change event and re-validates. store writes the stored spelling as the Type attribute.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

/**
 * 'ConvertDoubleBonds' standardizer element config.
 */
public class ConvertDoubleBondsElement 
	extends ConfigElement 
{

	public static final String PROPERTY_KEY_TYPE = "Type";				// String 
	public static final String PROPERTY_VALUE_WIGGLY = "Wiggly";		// default value
	public static final String PROPERTY_VALUE_CROSSED = "Crossed";
	
	/**
	 * The names are lower-cased and matched against the lower-cased argument in setType.
	 */
	private static final Collection<String> VALID_TYPE = Arrays.asList(new String[] {
		PROPERTY_VALUE_WIGGLY.toLowerCase(),
		PROPERTY_VALUE_CROSSED.toLowerCase()
		});
	
	
	private String type = PROPERTY_VALUE_WIGGLY;
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isDefault()
	 */
	public boolean isDefault() {
		// This comparison is case-sensitive, so a type set as "wiggly" passes setType but is not
		// reported as the default.
		return type.equals(PROPERTY_VALUE_WIGGLY);
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		Element e = super.store(parent, "ConvertDoubleBonds");
		e.addAttribute("Type", type);
	}


	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#validate()
	 */
	protected void validate() {
		// The element is always valid, because setType is the only way to change the type and it
		// rejects unknown values first.
		setValid(true);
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
		// A null argument throws NullPointerException here from toLowerCase, not
		// IllegalArgumentException.
		if (!VALID_TYPE.contains(type.toLowerCase())) {
			throw new IllegalArgumentException("Invalid value '" + type + "'\nAllowed values: " + VALID_TYPE.toString());
		}
		String oldType = this.type;
		this.type = type;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TYPE, oldType, type);
		validate();
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#clone()
	 */
	public ConvertDoubleBondsElement clone() 
		throws CloneNotSupportedException 
	{
		return (ConvertDoubleBondsElement)super.clone();
	}
	
}
