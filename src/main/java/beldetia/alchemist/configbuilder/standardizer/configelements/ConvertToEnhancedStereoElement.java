/*
 * Configures the ConvertToEnhancedStereo standardizer step with an absolute-stereo flag and a
 * default non-absolute stereo group, "and" or "or". store writes both as attributes. The group
 * setter normalizes case, fires a change event and re-validates; the flag setter fires its event
 * without validating, since validate looks only at the group.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

/**
 * 'ConvertToEnhancedStereo' standardizer element config.
 */
public class ConvertToEnhancedStereoElement 
	extends ConfigElement 
{

	public static final String PROPERTY_KEY_ABSOLUTE_STEREO = "AbsStereo";
	public static final String PROPERTY_KEY_DEFAULT_NON_ABSOLUTE_STEREO_GROUP = "DefaultNonAbsStereoGroup";
	
	public static final String PROPERTY_VALUE_AND = "and"; // default
	public static final String PROPERTY_VALUE_OR = "or";
	
	/**
	 * The values are lower case, and validate checks the stored group against them with a
	 * case-sensitive contains. That check holds because the setter stores the lower-cased form.
	 */
	private static final Collection<String> VALID_DEFAULT_NON_ABSOLUTE_STEREO_GROUP = Arrays.asList(new String[] {
			PROPERTY_VALUE_AND, PROPERTY_VALUE_OR
		});
	
	private boolean absStereo = false;
	private String defaultNonAbsStereoGroup = PROPERTY_VALUE_AND;
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#clone()
	 */
	public ConvertToEnhancedStereoElement clone() 
		throws CloneNotSupportedException 
	{
		return (ConvertToEnhancedStereoElement)super.clone();
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		Element e = super.store(parent, "ConvertToEnhancedStereo");
		// The flag is written as the text "true" or "false".
		e.addAttribute(PROPERTY_KEY_ABSOLUTE_STEREO, absStereo ? "true" : "false");
		e.addAttribute(PROPERTY_KEY_DEFAULT_NON_ABSOLUTE_STEREO_GROUP, defaultNonAbsStereoGroup);
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isDefault()
	 */
	public boolean isDefault() {
		// equalsIgnoreCase accepts any letter case, although the setter already stores lower case.
		return (absStereo == false) && (PROPERTY_VALUE_AND.equalsIgnoreCase(defaultNonAbsStereoGroup)); 
	}


	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#validate()
	 */
	protected void validate() {
		setValid(VALID_DEFAULT_NON_ABSOLUTE_STEREO_GROUP.contains(defaultNonAbsStereoGroup));
	}
	
	
	public boolean isAbstoluteStereo() {
		return absStereo;
	}
	
	
	public void setAbsoluteStereo(boolean absoluteStereo) {
		boolean oldAbsStereo = absStereo;
		absStereo = absoluteStereo;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ABSOLUTE_STEREO, oldAbsStereo, absStereo);
	}
	
	
	public String getDefaultNonAbsoluteStereoGroup() {
		return defaultNonAbsStereoGroup;
	}
	
	
	public void setDefaultNonAbsoluteStereoGroup(String defaultNonAbsoluteStereoGroup) 
		throws IllegalArgumentException 
	{
		// For example, "OR" lower-cases to "or", passes the check and is stored as "or", while
		// "xor" throws IllegalArgumentException and leaves the group unchanged. A null argument
		// throws NullPointerException.
		if (!VALID_DEFAULT_NON_ABSOLUTE_STEREO_GROUP.contains(defaultNonAbsoluteStereoGroup.toLowerCase())) {
			throw new IllegalArgumentException("Allowed values: " + VALID_DEFAULT_NON_ABSOLUTE_STEREO_GROUP.toString());
		}
		String oldDefaultNonAbsStereoGroup = defaultNonAbsStereoGroup;
		defaultNonAbsStereoGroup = defaultNonAbsoluteStereoGroup.toLowerCase();
		// The old value is also lower-cased so that like is compared with like. Setting "AND" over
		// "and" fires nothing, because PropertyChangeSupport drops equal values.
		getPropertyChangeSupport().firePropertyChange(
				PROPERTY_KEY_DEFAULT_NON_ABSOLUTE_STEREO_GROUP, oldDefaultNonAbsStereoGroup.toLowerCase(), defaultNonAbsStereoGroup
		);
		validate();
	}

}
