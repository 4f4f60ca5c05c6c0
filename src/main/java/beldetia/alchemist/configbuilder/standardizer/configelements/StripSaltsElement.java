/*
 * Wraps a StripSaltsAction as a standardization configuration element and serializes its salt list
 * into a StripSalts XML element. A listener on the action re-fires each of its property changes to
 * this element's listeners and revalidates, so validity follows the action's isValid. setAction
 * and clone keep that listener attached to the element's current action.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.marvin.io.MPropHandler;
import beldetia.standardizer.advancedactions.StripSaltsAction;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;

import org.dom4j.Element;
import org.w3c.dom.DOMException;

/**
 * Configuration element (Standardization) which can remove certain salts from the molecule.
 * The list of the salts and the indicator of whether the default list is used is part of this configuration.
 * 
 * Configuration can be serialized into the following XML format:
 * 
 * <br/><i>&lt;StripSalts</i>
 * <br/><i>&nbsp;&nbsp;usedefaultsalts="true"|"false"</i>
 * <br/><i>&gt;</i>
 * <br/><i>&nbsp;&nbsp;&lt;SaltDefinition format="cxsmarts" ID="propertyValue"&gt;<![CDATA[encoded-salt]]&gt;&lt;SaltDefinition&gt;</i>
 * <br/><i>&lt;/StripSalts></i>
 */
@Deprecated
public class StripSaltsElement extends ConfigElement {

    private StripSaltsAction stripSalts = null;
    /**
     * Created during field initialization, before the constructor body, so the constructor's
     * setAction can attach it.
     */
    private PropertyChangeListener propertyChangeListener = createListener(this); 

    public StripSaltsElement() {
        setAction(new StripSaltsAction(Collections.emptyMap()));
    }
    
    @Override
    protected void validate() {
        setValid(stripSalts.isValid());
    }

    @Override
    public boolean isDefault() {
        return false;
    }

	/**
	 * @return the action
	 */
	public StripSaltsAction getAction() {
		return stripSalts;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(StripSaltsAction action) {
        StripSaltsAction oldValue = stripSalts;
        if (stripSalts != null) {
        	// Removing the listener from the replaced action stops it from forwarding events to
        	// this element.
        	stripSalts.removePropertyChangeListener(propertyChangeListener);
        }
		stripSalts = action;
        if (stripSalts != null) {
        	stripSalts.addPropertyChangeListener(propertyChangeListener);
        }
        // Validity is recomputed before the change event, so listeners see the new action's state.
        validate();
        getPropertyChangeSupport().firePropertyChange("action", oldValue, action);
	}

	@Override
	public void store(Element parent) {
        Element element = super.store(parent, "StripSalts");
        
        element.addAttribute("usedefaultsalts", String.valueOf(stripSalts.isUseDefaultSalts()));
        
        // One SaltDefinition child is written per salt in the action's list; an empty list leaves
        // only the usedefaultsalts attribute.
        for (Molecule salt : stripSalts.getSaltList()) {
            Element saltDefinition = element.addElement("SaltDefinition");
			try {
				// The child already exists before encoding, so if encoding throws, the exception
				// is only printed and an empty SaltDefinition stays in the output.
				ConfigurationIOUtility.MoleculeStringRepresentation representation = ConfigurationIOUtility.encode(salt, "cxsmarts");
			
				// ID is taken from the salt's own ID property, converted to text by MPropHandler.
				saltDefinition.addAttribute("ID", MPropHandler.convertToString(salt.properties(), "ID"));
				saltDefinition.addAttribute("format", representation.getFormat());
				saltDefinition.addCDATA(representation.getMolecule());
			} catch (DOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

	@Override
	public ConfigElement clone() throws CloneNotSupportedException {
		StripSaltsElement element = (StripSaltsElement)super.clone();
		// The action is copied and a fresh listener bound to the clone is stored in its field and
		// attached, so a later setAction on the clone removes the right listener.
		element.stripSalts = stripSalts.clone();
		element.propertyChangeListener = createListener(element);
		element.stripSalts.addPropertyChangeListener(element.propertyChangeListener);
		return element;
	}
	
	private static final PropertyChangeListener createListener(final StripSaltsElement element) {
		return new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
                element.getPropertyChangeSupport().firePropertyChange(evt);
                element.validate();
			}
		};
	}
}
