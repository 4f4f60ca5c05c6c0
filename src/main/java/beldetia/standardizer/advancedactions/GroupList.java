package beldetia.standardizer.advancedactions;

import beldetia.standardizer.actions.StandardizerUtility;
import beldetia.struc.Molecule;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The groups a create group action looks for: definitions given with their molecule, or taken by
 * abbreviation from the built-in abbreviated groups.
 */
public class GroupList implements Cloneable {

    private List<GroupDefinition> groups = new ArrayList<GroupDefinition>();

    /**
     * Returns a new definition of every built-in abbreviated group that can be built.
     *
     * @throws IOException if the built-in groups could not be read (none is known)
     */
    public static List<GroupDefinition> getDefaultAbbrevgroup() throws IOException {
        AbbrevGroupStorage storage = StandardizerUtility.getDefaultAbbrevgroups();
        // An empty name list is treated as a read failure. Names whose molecule is null are
        // skipped.
        if (storage.getAbbreviationNames().isEmpty()) {
            throw new IOException("The built-in abbreviated groups can not be read: "
                    + AbbrevGroupStorage.DEFAULT_RESOURCE);
        }
        List<GroupDefinition> result = new ArrayList<GroupDefinition>();
        for (String name : storage.getAbbreviationNames()) {
            Molecule mol = storage.getAbbrevGroup(name);
            if (mol != null) {
                result.add(new GroupDefinition(name, mol));
            }
        }
        return result;
    }

    public void add(GroupDefinition group) {
        groups.add(group);
    }

    /**
     * Adds the built-in group of the given abbreviation.
     *
     * @throws IllegalArgumentException if no built-in group has that abbreviation
     */
    public void addGroup(String abbreviation) throws IllegalArgumentException {
        // The abbreviation is trimmed for lookup and storage, so " Boc " is stored as "Boc"; the
        // error message shows it untrimmed.
        Molecule mol = StandardizerUtility.getDefaultAbbrevgroups().getAbbrevGroup(abbreviation.trim());
        if (mol == null) {
            throw new IllegalArgumentException("Unknown abbreviated group: " + abbreviation);
        }
        groups.add(new GroupDefinition(abbreviation.trim(), mol));
    }

    /**
     * Adds the built-in groups of a comma separated abbreviation list such as
     * {@code "Val,Ser,Boc"}.
     *
     * @throws IllegalArgumentException if an abbreviation is unknown
     */
    public void parseString(String abbreviations) throws IllegalArgumentException {
        // Empty items are skipped, so "Val,,Ser," adds two groups. An unknown abbreviation throws
        // after the earlier ones were already added.
        for (String a : abbreviations.split(",")) {
            if (!a.trim().isEmpty()) {
                addGroup(a);
            }
        }
    }

    /** Replaces the list by all built-in groups; the list is empty if they could not be read. */
    public void setAll() {
        try {
            // On a read failure the list becomes empty rather than keeping its old content.
            groups = getDefaultAbbrevgroup();
        } catch (IOException e) {
            groups = new ArrayList<GroupDefinition>();
        }
    }

    /** Replaces the list by the definitions of another list. */
    public void setAbbreviations(GroupList other) {
        // The new list is separate, but it holds the same definition objects as the other list.
        groups = new ArrayList<GroupDefinition>(other.groups);
    }

    public GroupDefinition get(int index) {
        return groups.get(index);
    }

    public GroupDefinition set(int index, GroupDefinition group) {
        return groups.set(index, group);
    }

    public boolean remove(GroupDefinition group) {
        return groups.remove(group);
    }

    public void clear() {
        groups.clear();
    }

    public int size() {
        return groups.size();
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    /** The definitions, a copy of the list. */
    public List<GroupDefinition> getGroups() {
        // A copy, so callers can sort or change it without affecting this list.
        return new ArrayList<GroupDefinition>(groups);
    }

    /** Returns a list of cloned definitions. */
    @Override
    public GroupList clone() throws CloneNotSupportedException {
        // super.clone shares the list; it is replaced by one of cloned definitions so the copy is
        // independent.
        GroupList copy = (GroupList) super.clone();
        copy.groups = new ArrayList<GroupDefinition>();
        for (GroupDefinition g : groups) {
            copy.groups.add(g.clone());
        }
        return copy;
    }

    @Override
    public String toString() {
        // Gives comma-separated abbreviations such as "Val,Ser,Boc"; parseString reads it back
        // only when every abbreviation is a built-in one.
        StringBuilder sb = new StringBuilder();
        for (GroupDefinition g : groups) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(g.getAbbreviation());
        }
        return sb.toString();
    }
}
