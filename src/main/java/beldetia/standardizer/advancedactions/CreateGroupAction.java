package beldetia.standardizer.advancedactions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Map;

/**
 * Performs group parsing/collapsing on input molecules.  All group abbreviations specified
 * in the action definition are searched for on the molecule and all occurrences are collapsed to superatoms.
 * An example of this could be to look for all Boc groups in your input molecule and collapse all of the occurrences
 * to a superatom.
 *
 *
 */
@StandardizerActionInfo(
        name = "Create Group",
        description = "Searchs for groups in the molecule and contracts them",
        actionStringToken = "creategroup",
        editorClassName = "beldetia.standardizer.actions.editors.CreateGroupActionEditor",
        iconPath = "/beldetia/standardizer/actions/icons/group24.png",
        xmlToken = "CreateGroup",
        tags = "Group",
        helpText = "Searchs for groups in the molecule and contracts them"
)
public final class CreateGroupAction extends AbstractStandardizerAction {

    private GroupList groupList;
    public static final String GROUP_LIST_KEY = "grouplist";
    /**
     * Shared default holding every known group, used whenever this action's own list is empty.
     */
    private static final GroupList DEFAULT_GROUP_LIST = new GroupList();
    static{
        DEFAULT_GROUP_LIST.setAll();
    }


	public CreateGroupAction(Map<String,String> params) {
		super(params);
		this.groupList = createGroupList(params);
	}

	/** Adds a group to the action. */
	public void addGroup(GroupDefinition group) {
		// Passing null as the old value ensures the event fires even though the list object itself
		// is unchanged.
		this.groupList.add(group);
        support.firePropertyChange(GROUP_LIST_KEY, null, groupList);
    }
    public void addGroup(String abbreviation) {
        this.groupList.addGroup(abbreviation);
        support.firePropertyChange(GROUP_LIST_KEY, null, groupList);
    }

    public void setAbbreviation(int index, String abbreviation) {
        this.groupList.get(index).setAbbreviation(abbreviation);
        support.firePropertyChange(GROUP_LIST_KEY, null, groupList);
    }

    public void setMolecule(int index, Molecule molecule) {
        this.groupList.get(index).setOriginal(molecule);
        support.firePropertyChange(GROUP_LIST_KEY, null, groupList);
    }


    /** Returns number of collapsable groups held by object. */
	public int getGroupCount(){
		return groupList.size();
	}
	/**
	 * Returns group molecule at given index.
	 * @param i index position of group molecule
	 * @return group molecule that corresponds to given index
	 */
	public Molecule getMolecule(int i){
		return groupList.get(i).getOriginal();
	}
	/**
	 * Returns abbreviation by index.
	 * @param i index position of abbreviation
	 * @return abbreviation string that corresponds to given index
	 */
	public String getAbbreviation(int i){
		return groupList.get(i).getAbbreviation();
	}

	/** Removes group from list. */
	public void removeGroup(GroupDefinition group){
		this.groupList.remove(group);

        support.firePropertyChange(GROUP_LIST_KEY, null, groupList);
    }

	/** Removes all groups from list. */
	public void removeAllGroups(){
		this.groupList.clear();
        support.firePropertyChange(GROUP_LIST_KEY, null, groupList);
    }

	public GroupDefinition get(int i){
		return groupList.get(i);
	}

	public GroupDefinition set(int i, GroupDefinition g){
		GroupDefinition groupDefinition = groupList.set(i, g);
        support.firePropertyChange(GROUP_LIST_KEY, null, groupList);
        return groupDefinition;
    }

    /**
     * Each parameter key other than id, configPath and format is one group abbreviation, and its
     * value is the group molecule.
     */
    private GroupList createGroupList(Map<String, String> groups){
        GroupList current = new GroupList();
        String format = "abbrevgroup";
        if (groups.containsKey("format")) {
            format = groups.get("format");
        }
        for (String key: groups.keySet()) {
            String value = groups.get(key);
            if(!"id".equalsIgnoreCase(key) && !"configPath".equalsIgnoreCase(key) && !"format".equalsIgnoreCase(key)){
                // A key containing a comma is parsed as a list of abbreviations; parse failures
                // are ignored silently.
                if(key.contains(",")){
                    try{
                        current.parseString(key);
                    } catch (IllegalArgumentException exception){
                    }
                } else {
                    // Without a molecule value, the abbreviation alone is added and resolved by
                    // GroupList.
                    if (value != null && !value.isEmpty()){
                        try{
                            Molecule molecule = ConfigurationIOUtility.decodeMolecule(value, format);
                            GroupDefinition group = new GroupDefinition(key, molecule);
                            current.add(group);
                        }catch(IOException e){
                            // A molecule that cannot be decoded is skipped and the other groups
                            // are still loaded.
                            e.printStackTrace();
                        }
                    } else {
                        current.addGroup(key);
                    }
                }
            }
        }
        // Fired during construction, when listeners added after construction cannot yet receive
        // it.
        support.firePropertyChange(GROUP_LIST_KEY, null, current);
        return current;
    }



    @Override
	protected Changes standardize1(Molecule mol){
        Changes changes = new Changes(mol);
        GroupExtractor extractor = new GroupExtractor(
                (groupList == null || groupList.isEmpty()) ? DEFAULT_GROUP_LIST : groupList
        );
        extractor.createGroups(mol, changes);

        return changes;
	}

    @Override
    public CreateGroupAction  clone() throws CloneNotSupportedException {
        CreateGroupAction clone = (CreateGroupAction) super.clone();
        // The group list is deep-copied so that edits to the clone do not reach the original.
        clone.groupList = this.groupList.clone();
        return clone;
    }

	/**
	 * Returns a new list, so changes to it do not alter this action.
	 */
	public GroupList getGroupList() {
		GroupList groupList = new GroupList();
		groupList.setAbbreviations(this.groupList);
		return groupList;
	}

	/** Returns a string representation of this action. */
	public String toString() {
		StringBuilder result = new StringBuilder(super.toString());
		result.append("[groups=");
		result.append(groupList.toString());
		result.append("]");
		return result.toString();
	}
}
