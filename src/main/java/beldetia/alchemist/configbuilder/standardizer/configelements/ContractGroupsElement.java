/*
 * An Sgroups element whose store passes "Contract", writing an Sgroups XML element with
 * Act="Contract" and, when set, the inherited Exclude attribute.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import org.dom4j.Element;

/**
 * 'ContractGroups' standardizer element config.
 */
public class ContractGroupsElement 
	extends AbstractSgroupsElement 
{

	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		super.store(parent, "Contract");
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#clone()
	 */
	public ContractGroupsElement clone() 
		throws CloneNotSupportedException
	{
		return (ContractGroupsElement)super.clone();
	}
	
}
