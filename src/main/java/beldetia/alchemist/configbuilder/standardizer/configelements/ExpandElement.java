/*
 * Configures the Expand standardizer step, whose Data attribute is either "Stoichiometry" or a
 * custom data name. The custom flag decides which of the two store writes, so customData, "COEFF"
 * by default, is kept but ignored until custom is true.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * 'Expand' standardizer element config.
 */
public class ExpandElement 
	extends ConfigElement 
{

	public static final String PROPERTY_KEY_DATA = "Data";								// either 'Stoichiometry' or the custom data
	public static final String PROPERTY_VALUE_STOICHIOMETRY = "Stoichiometry";			// default value
	
	
	private String customData = "COEFF";
	private boolean custom = false;
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isDefault()
	 */
	public boolean isDefault() {
		// Only the flag matters here: a changed customData with custom false still counts as the
		// default.
		return (custom == false);
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		Element e = super.store(parent, "Expand");
		// For example, custom false writes Data="Stoichiometry", and custom true with the default
		// customData writes Data="COEFF".
		e.addAttribute(PROPERTY_KEY_DATA, custom ? customData : PROPERTY_VALUE_STOICHIOMETRY);
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#validate()
	 */
	protected void validate() {
		setValid(true);
	}
	
	
	public String getCustomData() {
		return customData;
	}
	
	
	public void setCustomData(String customData) {
		String oldCustomData = this.customData;
		this.customData = customData;
		// The change event uses the Data key, the same name as the attribute written by store.
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_DATA, oldCustomData, customData);
		validate();
	}
	
	
	public boolean isCustom() {
		return custom;
	}
	
	
	public void setCustom(boolean custom) {
		this.custom = custom;
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#clone()
	 */
	public ExpandElement clone()
		throws CloneNotSupportedException
	{
		return (ExpandElement)super.clone();		
	}
	
}
