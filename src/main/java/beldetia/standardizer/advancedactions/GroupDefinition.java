package beldetia.standardizer.advancedactions;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition of the group. For example, if you were to define the acetyl-methyl group
 * you would give it a name (i.e. "ACME") and draw a CC(=O)[*:1] group.  The [*:1] denotes
 * it is an attachment point.
 */

public class GroupDefinition implements Cloneable, Comparable<GroupDefinition> {

	/**
	 * Instances are equal and hash alike by abbreviation and the amino-acid flag only; the
	 * molecules are ignored.
	 */
	private String abbreviation;
	private Molecule group;
	private Molecule original;
    private boolean aminoAcid = false;

    private List<Integer> connectionAtoms;

	private final Map<Integer, Integer> attachments = new HashMap<Integer, Integer>();

	private SuperatomSgroup superAtomSgroup;

    public GroupDefinition() {
    }


    public GroupDefinition(String abbreviation, Molecule original) {
        this();
        this.abbreviation = abbreviation;
        setOriginal(original);

    }
    /** Returns the defined abbreviation. */
	public String getAbbreviation() {
		return abbreviation;
	}
	/**
	 * Sets the new abbreviation.
	 * @param abbreviation new abbreviation to be used as group name
	 */
	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	/**
	 * Returns the core group that should be used for the query. It is built
	 * from a copy of the original molecule with its S-groups expanded.
	 *
	 * @return the core group search molecule.
	 */
	public Molecule getGroup(){
		return group;
	}

	/** Returns the original molecule. */
	public Molecule getOriginal() {
		return original;
	}

	/** Sets the original molecule and builds the query group from a copy of it. */
	public void setOriginal(Molecule original) {
		// The caller's molecule is kept as given; all query changes are made on a copy.
		this.original = original;
        // Throws on null, because the copy is made unconditionally.
        this.group = this.original.cloneMolecule();
        this.group = processMolecule(this.group);
	}

    /**
     * Returns all GroupDefinitions defined in the list, with the same name
     * as the param. Returns null if there is none.
     * @param text String name of the searched groups
     * @param groupDefinition List of groups to search in
     * @return the groups with the given name, or null if there is none
     */
    public static List<GroupDefinition> getGroupsOf(String text, List<GroupDefinition> groupDefinition){
        // Null, not an empty list, when nothing matches; callers must check for it.
        List<GroupDefinition> result = null;
        for(GroupDefinition definition: groupDefinition){
            if(text.equals(definition.getAbbreviation())){
                if(result == null){
                    result =  new ArrayList<GroupDefinition>();
                }
                result.add(definition);
            }
        }
        return result;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((abbreviation == null) ? 0 : abbreviation.hashCode());
        result = prime * result + (aminoAcid ? 1231 : 1237);
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GroupDefinition other = (GroupDefinition) obj;
        if (abbreviation == null) {
            if (other.abbreviation != null) {
                return false;
            }
        } else if (!abbreviation.equals(other.abbreviation)) {
            return false;
        }
        if (aminoAcid != other.aminoAcid) {
            return false;
        }
        return true;
    }

    /**
     * Changes mol in place and resets connectionAtoms, superAtomSgroup and attachments.
     */
    private Molecule processMolecule(Molecule mol) {
        //Expand the super atom
        mol.expandSgroups();
        superAtomSgroup = getSuperAtomSgroup(mol);
        connectionAtoms = new ArrayList<Integer>();
        attachments.clear();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom atom = mol.getAtom(i);
            /*Make AH behave exactly as H: 1 free valence,
            the search should match any atomic number*/
            if (atom.getAtno() == 134) {
                atom.setAtno(136);
                atom.setAliasstr("AH");
            }

            if (atom.getAttach() != 0) {
                connectionAtoms.add(i);
                // Attach value 3 counts as two attachment points; any other nonzero value counts
                // as one.
                attachments.put(i, atom.getAttach() == 3 ? 2 : 1);
            } else {
                // non-attachment atoms keep their hydrogen counts as query properties
                atom.setQProp("s", -1);
                atom.setQProp("h", atom.getImplicitHcount());
                atom.setQProp("H", atom.getImplicitHcount() + atom.getExplicitHcount());
            }

        }

        return mol;
    }

    private SuperatomSgroup getSuperAtomSgroup(Molecule mol) {
        SuperatomSgroup result = null;
        // Only the first S-group is taken, and only when it is a superatom.
        if(mol.getSgroupCount() > 0 && mol.getSgroup(0) instanceof SuperatomSgroup) {
            result = (SuperatomSgroup) mol.getSgroup(0);
        }
        return result;
    }

    public List<Integer> getConnectionAtoms() {
        return connectionAtoms;
    }

    public int getAttachCount(Integer index) {
        if (attachments.containsKey(index)) {
            return attachments.get(index);
        }

        return 0;
    }

    /**
     * The index refers to an atom of the processed group, not of the original molecule.
     */
    public Collection<Integer> getAttachmentPointOrders(int atomIndex) {
        return superAtomSgroup != null ?
                superAtomSgroup.getAttachmentPointOrders(group.getAtom(atomIndex)) :
                Collections.<Integer>emptyList();
    }


    @Override
    public GroupDefinition clone() throws CloneNotSupportedException {
        final GroupDefinition clone = (GroupDefinition) super.clone();
        if(this.abbreviation != null){
            clone.abbreviation = this.abbreviation;
        }

        if(this.original != null){
            clone.original =  this.original.cloneMolecule();
        }
        // Throws when original is null. The clone's attachments map is shared with this instance,
        // and rebuilding refills it.
        clone.group = clone.processMolecule(clone.original.cloneMolecule());
        return clone;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("[abbreviation=");
        result.append(abbreviation == null ? null : abbreviation.toLowerCase());
        result.append(", aminoAcid=");
        result.append(aminoAcid);
        result.append("]");
        return result.toString();
    }


    /**
     * Amino acids sort first, then by abbreviation; a null abbreviation sorts first, and null on
     * the other side throws.
     */
    @Override
    public int compareTo(GroupDefinition o) {
        if(o == null)
            return -1;
        if(this.isAminoAcid() && !o.isAminoAcid())
            return -1;
        if(o.isAminoAcid() && !this.isAminoAcid())
            return 1;
        if(this.getAbbreviation() == null)
            return -1;
        return this.getAbbreviation().compareTo(o.getAbbreviation());
    }


    public void setAminoAcid(boolean aminoAcid) {
        this.aminoAcid = aminoAcid;
    }

    public boolean isAminoAcid() {
        return aminoAcid;
    }
}
