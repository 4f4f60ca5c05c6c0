package beldetia.alchemist.configbuilder.standardizer.configelements;

import org.dom4j.Element;

/**
 * Configuration element (Standardization) which can ungroup s-groups during standardization.
 * Its s-group settings are stored under an <i>&lt;Ungroup&gt;</i> element.
 */
public class UngroupElement extends AbstractSgroupsElement {

	@Override
	public void store(Element parent) {
		// All s-group settings come from the superclass. This class only chooses the Ungroup tag
		// name.
		super.store(parent, "Ungroup");
	}

	@Override
	public UngroupElement clone() throws CloneNotSupportedException {
		return (UngroupElement)super.clone();
	}
}
