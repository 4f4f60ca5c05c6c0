/*
 * Configures an AbsoluteStereo standardizer step with no settings: it is always default and valid,
 * and store writes an AbsoluteStereo element whose Act attribute is fixed to "Clear".
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * 'AbsoluteStereo' standardizer element config, with 'Act' parameter set to Clear.
 */
public class RemoveAbsoluteStereoElement
	extends ConfigElement
{
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isDefault()
	 */
	public boolean isDefault() {
		// The element has no state, so there is nothing that could differ from the default.
		return true;
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		Element e = super.store(parent, "AbsoluteStereo");
		e.addAttribute("Act", "Clear");
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#validate()
	 */
	protected void validate() {
		setValid(true);
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#clone()
	 */
	public RemoveAbsoluteStereoElement clone() 
		throws CloneNotSupportedException 
	{
		return (RemoveAbsoluteStereoElement)super.clone();
	}
	
	
}
