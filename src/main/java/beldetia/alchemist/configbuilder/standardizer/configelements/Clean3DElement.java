/*
 * Configures the 3D Clean standardizer step, which has no settings: it always reports itself as
 * default and valid, and it writes a Clean element with Dim 3 and Type Full.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * 'Clean' standardizer element config with '3D' as dimension.
 */
public class Clean3DElement
	extends ConfigElement
{
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isDefault()
	 */
	public boolean isDefault() {
		return true;
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		Element e = super.store(parent, "Clean");
		e.addAttribute("Dim", "3");
		// Type is fixed at Full here; unlike the 2D element, no other value can be set.
		e.addAttribute("Type", "Full");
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
	public Clean3DElement clone() 
		throws CloneNotSupportedException 
	{
		return (Clean3DElement)super.clone();
	}
	
	
}
