/*
 * Configures the CreateGroup standardizer step with a list of group definitions, each a GroupData
 * that pairs an abbreviation name with a structure molecule. Groups are added or changed directly
 * through addGroupData, setGroupData and removeGroupData, or through the sketch editor:
 * addGroupData() or editGroupMolecule(index) sets selectedGroup and opens the editor, and accepted
 * then appends a new "Unnamed" group or replaces the structure at that index. Every list change
 * fires GroupDataListChanged and re-runs validate, which always marks the element valid. store
 * writes one GroupDefinition child per group.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.AbstractSketchConfigElement;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.tree.FlyweightCDATA;

/**
 * 'CreateGroup' standardizer element config.
 */
public class CreateGroupElement
	extends AbstractSketchConfigElement
{

    private static final int DEFAULT_DISPLAY_OPTS = 478156100;
	
	public static final String PROPERTY_KEY_GROUPDATALISTCHANGED = "GroupDataListChanged";
	
	
	/**
	 * A mutable holder for a name and a structure; its clone copies the molecule, so a cloned
	 * element can be edited independently.
	 */
	public static final class GroupData
		implements Cloneable
	{
		
		private static final String UNNAMED = "Unnamed";
		
		
		private String name = null;
		private Molecule structure = null;
		
		
		public GroupData() {
			// The no-argument form gives the name "Unnamed" and an empty Molecule.
			this(UNNAMED, new Molecule());
		}
		
		
		public GroupData(String name, Molecule structure) {
			this.name = name;
			this.structure = structure;
		}
		
		
		public void setName(String name) {
			this.name = name;
		}
		
		
		public void setStructure(Molecule structure) {
			this.structure = structure;
		}
		
		
		public String getName() {
			return name;
		}
		
		public Molecule getStructure() {
			return structure;
		}

		/**
		 * @see java.lang.Object#clone()
		 */
		public GroupData clone() throws CloneNotSupportedException {
			GroupData data = (GroupData) super.clone();
			data.name = name;
			// The name is a String and is shared, while the structure is cloned; a null structure
			// makes this line throw NullPointerException.
			data.structure = structure.cloneMolecule();
			return data;
		}
		
		
		
	}
	
	
	/**
	 * A value of -1 means accepted appends a new group; any other value is the index whose
	 * structure is replaced.
	 */
	private int selectedGroup = -1;
	
	private String listType = "default";
	private List<GroupData> groupList = new ArrayList<GroupData>();
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#validate()
	 */
	protected void validate() {
		setValid(true);
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isDefault()
	 */
	public boolean isDefault() {
		// Only listType is compared, against its initial value "default"; the group list plays no
		// part in this result.
		return "default".equals(listType);
	}
	
	
	/**
	 * @see java.lang.Object#clone()
	 */
	public CreateGroupElement clone()
		throws CloneNotSupportedException
	{
		CreateGroupElement element = (CreateGroupElement) super.clone();
		// Each GroupData is cloned, so the copy shares neither the list nor any molecule with this
		// element.
		element.groupList = new ArrayList<GroupData>();
		for (GroupData data : groupList) {
			element.groupList.add(data.clone());
		}
		return element;
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		Element element = super.store(parent, "CreateGroup");
		for (GroupData data : groupList) {
			Element definition = element.addElement("GroupDefinition");
			// The group name becomes the abbr attribute, and the exported structure is added as
			// CDATA content of the same GroupDefinition.
			definition.addAttribute("abbr", data.getName());
			try {
				// If the export throws IOException, the definition is still written, with only its
				// abbr attribute.
				definition.add(new FlyweightCDATA(MolExporter.exportToFormat(data.getStructure(), "abbrevgroup")));
			} catch (IOException ex) {
				// the definition is kept without structure data
			}
		}
	}
	
	
	public List<GroupData> getGroupList() {
		return groupList;
	}
	
	
	public void addGroupData() {
		selectedGroup = -1;
		setMolecule(new Molecule());
		setEditorMode("external");
	}
	
	
	public void addGroupData(String name, Molecule structure) {
		groupList.add(new GroupData(name, structure));
		// The old value false and new value true always differ, so PropertyChangeSupport always
		// delivers this event.
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
		validate();
	}
	
	
	public void editGroupMolecule(int index) {
		selectedGroup = index;
		// The stored structure itself is handed to the editor, and accepted later replaces it with
		// a clone of the edited result.
		setMolecule((groupList.get(index)).getStructure());
		setEditorMode("external");
	}
	
	
	public void setGroupData(int index, String name, Molecule structure) {
		// The existing entry is updated in place; an out-of-range index throws from List.get
		// before anything changes.
		groupList.get(index).setName(name);
		groupList.get(index).setStructure(structure);
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
		validate();
	}
	

	public void removeGroupData(int index) {
		groupList.remove(index);
		// Resetting the selection to -1 stops a later accepted from writing to a shifted or
		// missing index.
		selectedGroup = -1;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
		validate();
	}
	
	
	public void removeAllGroupData() {
		groupList.clear();
		selectedGroup = -1;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
		validate();
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.AbstractSketchConfigElement#accepted(beldetia.struc.Molecule)
	 */
	protected void accepted(Molecule molecule) {
		super.accepted(molecule);
		if (selectedGroup == -1) {
			// A new group from the editor always gets the name "Unnamed", which setGroupData can
			// change later.
			groupList.add(new GroupData(GroupData.UNNAMED, molecule.cloneMolecule()));
		} else {
			(groupList.get(selectedGroup)).setStructure(molecule.cloneMolecule());
		}		
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
		validate();
	}
	

	/**
	 * @see beldetia.alchemist.configbuilder.AbstractSketchConfigElement#canceled()
	 */
	protected void canceled() {
		super.canceled();
		// The list event fires on cancel too, even though the list is unchanged, so listeners
		// refresh their view.
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.AbstractSketchConfigElement#getDefaultDispOpts()
	 */
	protected int getDefaultDispOpts() {
		return DEFAULT_DISPLAY_OPTS;
	}
	
	
}
