/*
 * Wraps a ReplaceAtomsAction as a standardization configuration element and writes it as a
 * ReplaceAtoms XML element. A listener on the action re-fires each of the action's property
 * changes to this element's listeners and recomputes validity from the action's isValid. setAction
 * moves that listener from the old action to the new one.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.standardizer.actions.ReplaceAtomsAction;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;

import org.dom4j.Element;

/**
 * Configuration element (Standardization) which can replace atoms in the molecule during standardization.
 * Configuration can be serialized into the following XML format:
 * 
 * <br/><i>&lt;ReplaceAtoms</i>
 * <br/><i>&nbsp;&nbsp;allowValenceError="true|false"</i>
 * <br/><i>&nbsp;&nbsp;format="base64:gzip:mrv"</i>
 * <br/><i>&nbsp;&nbsp;queryAtom="the encoded representation of the query atom"</i>
 * <br/><i>&nbsp;&nbsp;replaceAtom="the encoded representation of the replace atom"</i>
 * <br/><i>&lt;/ReplaceAtoms></i>
 */
@Deprecated
public class ReplaceAtomsElement extends ConfigElement {


    private ReplaceAtomsAction replaceAtomAction = null;
    /**
     * Initialized before the constructor body runs, so the constructor's setAction call can
     * already register it on the first action.
     */
    private PropertyChangeListener propertyChangeListener = createListener(this); 

    public ReplaceAtomsElement() {
        // Starts from an action built from an empty map, so validate has an action to ask right
        // after construction.
        setAction(new ReplaceAtomsAction(Collections.emptyMap()));
    }
    
    @Override
    protected void validate() {
        setValid(replaceAtomAction.isValid());
    }

    @Override
    public boolean isDefault() {
        // Never reported as default, whatever the action holds.
        return false;
    }

	/**
	 * @return the action
	 */
	public ReplaceAtomsAction getAction() {
		return replaceAtomAction;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(ReplaceAtomsAction action) {
        ReplaceAtomsAction oldValue = replaceAtomAction;
        if (replaceAtomAction != null) {
        	// Detaching first stops the replaced action from forwarding events to this element.
        	replaceAtomAction.removePropertyChangeListener(propertyChangeListener);
        }
		replaceAtomAction = action;
        if (replaceAtomAction != null) {
        	replaceAtomAction.addPropertyChangeListener(propertyChangeListener);
        }
        // Validity is recomputed before the action event fires, so listeners reacting to it see
        // the new action's state.
        validate();
        getPropertyChangeSupport().firePropertyChange("action", oldValue, action);
	}

	@Override
	public void store(Element parent) {
        Element element = super.store(parent, "ReplaceAtoms");
        
        element.addAttribute("allowValenceError", String.valueOf(replaceAtomAction.isAllowValenceError()));
        element.addAttribute("format", "base64:gzip:mrv");
        
		// Query and replace atoms are each wrapped in a one-atom molecule and encoded; an
		// IOException is only printed, and if the query encoding fails the replaceAtom attribute
		// is not written.
		try {
			Molecule query = new Molecule();
			query.add(replaceAtomAction.getQueryAtom());
			element.addAttribute("queryAtom", ConfigurationIOUtility.encode(query, "base64:gzip:mrv").getMolecule());
			Molecule replace = new Molecule();
			replace.add(replaceAtomAction.getReplaceAtom());
			element.addAttribute("replaceAtom", ConfigurationIOUtility.encode(replace, "base64:gzip:mrv").getMolecule());
		} catch (IOException e) {
			e.printStackTrace();
		}
    }    

	private static final PropertyChangeListener createListener(final ReplaceAtomsElement element) {
		return new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
                element.getPropertyChangeSupport().firePropertyChange(evt);
                // Revalidating on each forwarded change keeps validity in step with edits made
                // directly on the action.
                element.validate();
			}
		};
	}
	
	@Override
	public ConfigElement clone() throws CloneNotSupportedException {
		ReplaceAtomsElement element = (ReplaceAtomsElement)super.clone();
		// The cloned action lets the copy be edited apart from the original; the new listener
		// targets the copy, so events from the copy's action reach the copy's listeners.
		element.replaceAtomAction = replaceAtomAction.clone();
		element.replaceAtomAction.addPropertyChangeListener(createListener(element));
		return element;
	}
}
