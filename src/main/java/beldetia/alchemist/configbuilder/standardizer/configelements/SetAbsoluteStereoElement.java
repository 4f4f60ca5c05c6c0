package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Configuration element (Standardization) which can turn stereo information
 * of a fully and unambiguously defined molecule into absolute during the standardization.
 * Configuration can be serialized into the following XML format:
 * 
 * <br/><i>&lt;AbsoluteStereo Act="Set"/></i>
 */
public class SetAbsoluteStereoElement extends ConfigElement {

	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	public void store(Element parent) {
		// There is no configurable state, so the element always stores as AbsoluteStereo Act="Set"
		// and is always valid.
		Element e = super.store(parent, "AbsoluteStereo");
		e.addAttribute("Act", "Set");
	}


	@Override
	protected void validate() {
		setValid(true);
	}

	@Override
	public SetAbsoluteStereoElement clone() throws CloneNotSupportedException {
		return (SetAbsoluteStereoElement)super.clone();
	}
}
