package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

/**
 * Configuration element (Standardization) which can remove unwanted fragments (for example salts)
 * from the molecule during the standardization.
 * Configuration can be serialized into the following XML format:
 * 
 * <br/><i>&lt;Removal</i>
 * <br/><i>&nbsp;&nbsp;Method="keepLargest|keepSmallest|removeLargest|removeSmallest"</i>
 * <br/><i>&nbsp;&nbsp;Measure="atomCount|molMass|heavyAtomCount"</i>
 * <br/><i>&lt;/Removal></i>
 */
public class RemoveFragmentElement extends ConfigElement {

    /**
     * Property key for storing Method property.
     */
    public static final String PROPERTY_KEY_METHOD = "Method";
    
    /**
     * Property key for storing Measure property.
     */
    public static final String PROPERTY_KEY_MEASURE = "Measure";
    
    /**
     * Property value for PROPERTY_KEY_METHOD.
     */
    public static final String PROPERTY_VALUE_KEEPLARGEST = "keepLargest";
    
    /**
     * Property value for PROPERTY_KEY_METHOD.
     */
    public static final String PROPERTY_VALUE_KEEPSMALLEST = "keepSmallest";

    /**
     * Property value for PROPERTY_KEY_METHOD.
     */
    public static final String PROPERTY_VALUE_REMOVELARGEST = "removeLargest";

    /**
     * Property value for PROPERTY_KEY_METHOD.
     */
    public static final String PROPERTY_VALUE_REMOVESMALLEST = "removeSmallest";

    /**
     * Property value for PROPERTY_KEY_MEASURE.
     */
    public static final String PROPERTY_VALUE_ATOMCOUNT = "atomCount";
    
    /**
     * Property value for PROPERTY_KEY_MEASURE.
     */
    public static final String PROPERTY_VALUE_HEAVY_ATOMCOUNT = "heavyAtomCount";
    
    /**
     * Property value for PROPERTY_KEY_MEASURE.
     */
    public static final String PROPERTY_VALUE_MOLMASS = "molMass";
    
    /**
     * Both lists hold lower-cased values so that validation can compare case-insensitively. For
     * example, "KEEPLARGEST" passes and is stored exactly as given.
     */
    private static final Collection<String> VALID_METHOD =
    	Arrays.asList(new String[] {
    			PROPERTY_VALUE_KEEPLARGEST.toLowerCase(), PROPERTY_VALUE_KEEPSMALLEST.toLowerCase(),
    			PROPERTY_VALUE_REMOVELARGEST.toLowerCase(), PROPERTY_VALUE_REMOVESMALLEST.toLowerCase()
    	}  
    );
    
    private static final Collection<String> VALID_MEASURE =
    	Arrays.asList(new String[] {
    			PROPERTY_VALUE_ATOMCOUNT.toLowerCase(), PROPERTY_VALUE_MOLMASS.toLowerCase(),
    			PROPERTY_VALUE_HEAVY_ATOMCOUNT.toLowerCase()
    	}  
    );
    
    private String method = PROPERTY_VALUE_KEEPLARGEST;
    private String measure = PROPERTY_VALUE_ATOMCOUNT;

    @Override
    public boolean isDefault() {
        // The comparison here is case-sensitive. A value such as "keeplargest" is valid, yet it
        // does not count as default.
        return method.equals(PROPERTY_VALUE_KEEPLARGEST) && measure.equals(PROPERTY_VALUE_ATOMCOUNT);
    }

    @Override
    public void store(Element parent) {
        Element e = super.store(parent, "Removal");
        // Both attributes are always written, even when they hold their default values. Values
        // keep whatever case the setter received.
        e.addAttribute(PROPERTY_KEY_METHOD, method);
        e.addAttribute(PROPERTY_KEY_MEASURE, measure);
    }


    @Override
    protected void validate() {
    	setValid(
    			VALID_MEASURE.contains(measure.toLowerCase()) &&
    			VALID_METHOD.contains(method.toLowerCase())
    	);
    }

    /**
     * Gets the method.
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * Sets the method.
     * @param method the method to set
     */
    public void setMethod(String method) throws IllegalArgumentException {
        // A null argument throws NullPointerException at toLowerCase, before any check runs. A
        // rejected value leaves the old one in place and fires no event.
        if (!VALID_METHOD.contains(method.toLowerCase())) {
        	throw new IllegalArgumentException("Invalid value '" + method + "'\nAllowed values: " + VALID_METHOD.toString());
        }
    	String oldMethod = this.method;
        this.method = method;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_METHOD, oldMethod, method);
        validate();
    }

    /**
     * Gets the measure.
     * @return the measure
     */
    public String getMeasure() {
        return measure;
    }

    /**
     * Sets the measure.
     * @param measure the measure to set
     */
    public void setMeasure(String measure) throws IllegalArgumentException {
    	if (!VALID_MEASURE.contains(measure.toLowerCase())) {
        	throw new IllegalArgumentException("Invalid value '" + measure + "'\nAllowed values: " + VALID_MEASURE.toString());
        }
    	
        String oldMeasure = this.measure;
        this.measure = measure;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_MEASURE, oldMeasure, measure);
        validate();
    }

    @Override
    public RemoveFragmentElement clone() throws CloneNotSupportedException {
    	return (RemoveFragmentElement)super.clone();
    }
}
