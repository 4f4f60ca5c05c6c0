/*
 * An Sgroups element whose store passes "Expand", writing an Sgroups XML element with Act="Expand"
 * and, when set, the inherited Exclude attribute.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import org.dom4j.Element;

/**
 * 'ExpandGroups' standardizer element config.
 */
public class ExpandGroupsElement 
	extends AbstractSgroupsElement 
{

	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		super.store(parent, "Expand");
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#clone()
	 */
	public ExpandGroupsElement clone() 
		throws CloneNotSupportedException
	{
		return (ExpandGroupsElement)super.clone();
	}
	
}
