/*
 * Configures the 2D Clean standardizer step with a Type of Partial (the default), Full,
 * TemplateBased or RemoveZCoordinate, plus a list of template molecules used by TemplateBased.
 * Templates enter the list directly through addTemplateMolecule(molecule) and setTemplateMolecule,
 * or through the sketch editor: addTemplateMolecule() or editTemplateMolecule(index) records the
 * target slot in selectedTemplate and opens the editor, and accepted later appends or replaces
 * according to that slot. Every list change fires TemplateMoleculeListChanged and re-runs
 * validate. store writes Dim 2 and the type, and adds the templates as SMARTS text only for
 * TemplateBased.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.AbstractSketchConfigElement;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * 'Clean' standardizer element config with '2D' as dimension parameter.
 */
public class Clean2DElement
	extends AbstractSketchConfigElement
{

    private static final int DEFAULT_DISPLAY_OPTS = 478156100;
	
	public static final String PROPERTY_KEY_TYPE = "Type";											// String 
	public static final String PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED = "TemplateMoleculeListChanged";	// boolean 
	
	public static final String PROPERTY_VALUE_PARTIAL = "Partial";				// default value
	public static final String PROPERTY_VALUE_FULL = "Full";
	public static final String PROPERTY_VALUE_TEMPLATEBASED = "TemplateBased";
	public static final String PROPERTY_VALUE_REMOVE_Z_COORDINATE = "RemoveZCoordinate";
	
	/**
	 * These are lower-cased copies of the type names, so setType and validate accept any letter
	 * case, while the type field keeps the caller's spelling.
	 */
	private static final Collection<String> VALID_TYPE = Arrays.asList(new String[] {
		PROPERTY_VALUE_FULL.toLowerCase(),
		PROPERTY_VALUE_PARTIAL.toLowerCase(),
		PROPERTY_VALUE_TEMPLATEBASED.toLowerCase(),
		PROPERTY_VALUE_REMOVE_Z_COORDINATE.toLowerCase()
	});
	
	
	private String type = PROPERTY_VALUE_PARTIAL;
	private List<Molecule> templateMoleculeList = new ArrayList<Molecule>();
	
	/**
	 * A value of -1 means the next accepted molecule is appended; any other value is the list
	 * index that molecule replaces.
	 */
	private int selectedTemplate = -1;
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isDefault()
	 */
	public boolean isDefault() {
		// The comparison ignores case, so "partial" also counts as the default.
		return type.equalsIgnoreCase(PROPERTY_VALUE_PARTIAL);
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		Element e = super.store(parent, "Clean");
		e.addAttribute("Dim", "2");
		e.addAttribute("Type", type);
		if (type.equalsIgnoreCase(PROPERTY_VALUE_TEMPLATEBASED)) {
			StringBuffer buff = new StringBuffer();
			Molecule[] mols = templateMoleculeList.toArray(new Molecule[templateMoleculeList.size()]);
			for (int i=0; i<mols.length; i++) {
				buff.append(mols[i].toFormat("cxsmarts:c"));
				// The Java literal "\\n" appends the two characters backslash and n, not a line
				// break, so two templates give "S1\nS2\n" with literal backslash-n after each one.
				buff.append("\\n");
			}
			e.addAttribute("Templates", buff.toString());
		}
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#validate()
	 */
	protected void validate() {
		boolean valid = VALID_TYPE.contains(type.toLowerCase());
		// For TemplateBased the list decides on its own: zero templates makes the element invalid
		// and one template makes it valid.
		if (type.equalsIgnoreCase(PROPERTY_VALUE_TEMPLATEBASED)) {
			valid = !templateMoleculeList.isEmpty();
		}
		setValid(valid);
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#clone()
	 */
	public Clean2DElement clone() 
		throws CloneNotSupportedException 
	{
		Clean2DElement ele = (Clean2DElement)super.clone();
		// The list is rebuilt from cloned molecules, so edits on the clone leave this element's
		// templates untouched.
		ele.templateMoleculeList = new ArrayList<Molecule>(templateMoleculeList.size());
		for (Molecule molecule : templateMoleculeList) {
			ele.templateMoleculeList.add(molecule.cloneMolecule());
		}
		return ele;
	}
	
	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		// A null type fails here with NullPointerException from toLowerCase.
		if (!VALID_TYPE.contains(type.toLowerCase())) {
			throw new IllegalArgumentException("Invalid value '" + type + "'\nAllowed values: " + VALID_TYPE.toString());
		}
		String oldType = this.type;
		this.type = type;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TYPE, oldType, type);
		validate();
	}
	
	
	public List<Molecule> getTemplateMoleculeList() {
		return templateMoleculeList;
	}
	
	
	public void addTemplateMolecule() {
		selectedTemplate = -1;
		setMolecule(new Molecule());
		setEditorMode("external");
	}
	
	
	public void addTemplateMolecule(Molecule molecule) {
		templateMoleculeList.add(molecule);
		// The old and new values false and true always differ, so PropertyChangeSupport always
		// delivers this event, whereas equal values would be dropped.
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
		validate();
	}
	
	
	public void editTemplateMolecule(int index) {
		selectedTemplate = index;
		// The stored molecule is handed to the editor, and selectedTemplate makes accepted write
		// the edited result back to this index.
		setMolecule(templateMoleculeList.get(index));
		setEditorMode("external");
	}
	
	
	public void setTemplateMolecule(int index, Molecule molecule) {
		templateMoleculeList.set(index, molecule);
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
		validate();
	}
	

	public void removeTemplateMolecule(int index) {
		templateMoleculeList.remove(index);
		// Resetting the selection to -1 stops a later accepted from overwriting a shifted or
		// out-of-range index.
		selectedTemplate = -1;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
		validate();
	}
	
	
	public int getTemplateMoleculeCount() {
		return templateMoleculeList.size();
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.AbstractSketchConfigElement#accepted(beldetia.struc.Molecule)
	 */
	protected void accepted(Molecule molecule) {
		super.accepted(molecule);
		if (selectedTemplate == -1) {
			// A clone is stored, so the list does not share the editor's molecule.
			templateMoleculeList.add(molecule.cloneMolecule());
		} else {
			templateMoleculeList.set(selectedTemplate, molecule.cloneMolecule());
		}
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
		validate();
	}
	

	/**
	 * @see beldetia.alchemist.configbuilder.AbstractSketchConfigElement#canceled()
	 */
	protected void canceled() {
		super.canceled();
		// The list event fires on cancel too, even though the list is unchanged, so listeners
		// refresh their view.
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.AbstractSketchConfigElement#getDefaultDispOpts()
	 */
	protected int getDefaultDispOpts() {
		return DEFAULT_DISPLAY_OPTS;
	}
	
	
}
