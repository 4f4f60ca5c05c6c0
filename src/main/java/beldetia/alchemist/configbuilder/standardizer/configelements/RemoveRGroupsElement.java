package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Configuration element (Standardization) which can remove the rgroup from the 
 * molecule during standardization.
 * Configuration can be serialized into the following XML format:
 * 
 * <br/><i>&lt;Removal</i>
 * <br/><i>&nbsp;&nbsp;Method="rgroups" </i>
 * <br/><i>&lt;/Removal></i>
 */
public class RemoveRGroupsElement extends ConfigElement {

	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	public void store(Element parent) {
		Element e = super.store(parent, "Removal");
		// This reuses the Removal tag and the Method key from RemoveFragmentElement. The value
		// "rgroups" is what tells it apart from fragment removal.
		e.addAttribute(RemoveFragmentElement.PROPERTY_KEY_METHOD, "rgroups");
	}


	@Override
	protected void validate() {
		// There is no configurable state, so the element is always valid and always default.
		setValid(true);
	}

	@Override
	public RemoveRGroupsElement clone() throws CloneNotSupportedException {
		return (RemoveRGroupsElement)super.clone();
	}
}
