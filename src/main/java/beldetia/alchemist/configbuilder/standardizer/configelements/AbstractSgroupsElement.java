/*
 * Holds the one setting shared by the Sgroups standardizer elements, an exclude string, and writes
 * it as an Sgroups XML element whose Act attribute each subclass supplies through store(parent,
 * act). Setting the exclude value fires an Exclude change event and then re-runs validate, which
 * always marks the element valid.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.utils.AlchemistUtilities;

import org.dom4j.Element;

/**
 * Base class of 'Sgroups' standardizer element configs.
 */
public abstract class AbstractSgroupsElement 
	extends ConfigElement 
{
	
	public static final String PROPERTY_KEY_EXCLUDE = "Exclude";
	
	protected String exclude = "";

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isDefault()
	 */
	public boolean isDefault() {
		// An empty exclude string is the default, while a null one is not, since "".equals(null)
		// is false.
		return "".equals(exclude);
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element, java.lang.String)
	 */
	public Element store(Element parent, String act) {
		Element e = super.store(parent, "Sgroups");
		// Exclude is written only when the utility check reports a non-empty value, and it is
		// trimmed first, so "  A " is stored as "A".
		if(!AlchemistUtilities.isEmpty(exclude)) {
			e.addAttribute("Exclude", exclude.trim());
		}
		// Act is always written, after the optional Exclude attribute.
		e.addAttribute("Act", act);
		return e;
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#validate()
	 */
	protected void validate() {
		setValid(true);
	}
	
	
	public String getExclude() {
		return exclude;
	}
	
	
	public void setExclude(String exclude) {
		String oldExclude = this.exclude;
		this.exclude = exclude;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_EXCLUDE, oldExclude, exclude);
		validate();
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#clone()
	 */
	public AbstractSgroupsElement clone() 
		throws CloneNotSupportedException
	{
		return (AbstractSgroupsElement)super.clone();
	}
	
}
