package beldetia.standardizer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object for notifying the Standardizer about modifications of a Molecule object. With this API
 * a StandardizerAction could inform the Standardizer what was changed in the Molecule object during the
 * processing.
 * The modified state of the Changes object can be reset to unmodified
 * (setModified(false)) if the action did not modify the molecule.
 */
public class Changes {

    /**
     * Maps original atom objects to their indexes. Index maps are found by object lookup in this
     * map, so result atoms count as mapped only if they are equal to an original atom.
     */
    private final Molecule original;
    private final Molecule result;
    private final List<MolAtom> added = new ArrayList<MolAtom>();
    private final List<MolAtom> removed = new ArrayList<MolAtom>();
    private final List<MolAtom> modified = new ArrayList<MolAtom>();
    private final Map<MolAtom, Integer> originalIndexes = new HashMap<MolAtom, Integer>();
    private boolean actionApplied = false;
    private StandardizerAction action;
    /**
     * List for the atoms which this particular action considers relevant in cleaning
     */
    private final List<MolAtom> cleanRelevantAtoms = new ArrayList<MolAtom>();

    /**
     * Creates a Changes object for the given structure.
     * @param original the structure to be processed; a clone of it is kept as the
     * original structure
     */
    public Changes(Molecule original) {
        // This constructor keeps the clone as original and acts on the passed molecule as result.
        // The clone's atoms are indexed in this(...), then the passed molecule's atoms are indexed
        // as well. Both sets of atoms therefore map to their indexes, and a result atom kept from
        // the input is found in the map.
        this(original.cloneMolecule(), original);
        for (int i = 0; i < original.getAtomArray().length; i++) {
            originalIndexes.put(original.getAtom(i), i);
        }
    }

    /**
     * Creates a Changes object for the given original and result structures.
     * @param original the original structure to be processed
     * @param result the structure object the processing will act upon
     */
    public Changes(Molecule original, Molecule result) {
        this.original = original;
        this.result = result;
        for (int i = 0; i < original.getAtomArray().length; i++) {
            originalIndexes.put(original.getAtom(i), i);
        }
    }

    /**
     * Creates a Changes object for the given structure with the specified action.
     * @param molecule the structure to be processed; a clone of it is kept as the
     * original structure
     * @param action the StandardizerAction which will communicate the Changes
     */
    public Changes(Molecule molecule, StandardizerAction action) {
        this(molecule);
        setAction(action);
    }

    /**
     * Returns the original Molecule object
     * @return molecule to be processed
     */
    public Molecule getOriginal() {
        return original;
    }

    /**
     * Returns the resultant Molecule object
     * @return molecule after processing
     */
    public Molecule getResult() {
        return result;
    }

    /**
     * Returns the list added atoms.
     * @return added atoms
     */
    public List<MolAtom> getAddedAtoms() {
        return added;
    }

    /**
     * Returns the list of removed atoms.
     * @return atoms to be "removed"
     */
    public List<MolAtom> getRemovedAtoms() {
        return removed;
    }

    /**
     * Returns the list of atoms which attributes are modified in the course of action
     * @return modified atoms
     */
    public List<MolAtom> getModifiedAtoms() {
        return modified;
    }

    /**
     * Returns the list of the atoms which "the cleaning" should consider during the cleaning
     * @return list to be filled by atoms relevant in cleaning
     */
    public List<MolAtom> getCleanRelevantAtoms() {
        return cleanRelevantAtoms;
    }

    /**
     * Adds atom to the added list and marks the Changes object as modified.
     * @see #isModified() isModified
     * @param atom atom added to the result
     */
    public void addAtom(MolAtom atom) {
        addAtom(atom, true);
    }

    /**
     * Adds atom to the added list and marks the Changes object as modified.
     * If the atom is found to be relevant in cleaning it is added to the cleaning relevant list.
     * @see #isModified() isModified()
     * @param atom atom added to the result
     * @param cleanRelevant true if the added atom is relevant in cleaning
     */
    public void addAtom(MolAtom atom, boolean cleanRelevant) {
        // A null atom is not recorded, and a duplicate does not set the modified flag again.
        if (atom != null && !added.contains(atom)) {
            actionApplied = true;
            added.add(atom);
        }
        // This runs even for a null or duplicate atom, so a null atom can reach the clean-relevant
        // list when cleanRelevant is true.
        if (cleanRelevant && !cleanRelevantAtoms.contains(atom)) {
            cleanRelevantAtoms.add(atom);
        }
    }

    /**
     * Adds atom to the removed list and marks the Changes object as modified.
     * @see #isModified() isModified
     * @param atom atom to be "removed" in the result
     */
    public void removeAtom(MolAtom atom) {
        removeAtom(atom, true);
    }

    /**
     * Adds atom to the removed list and marks the Changes object as modified.
     * If the atom is found to be relevant in cleaning it is added to the cleaning relevant list.
     * @see #isModified() isModified()
     * @param atom atom to be "removed" in the result
     * @param cleanRelevant true if the removed atom is relevant in cleaning
     */
    public void removeAtom(MolAtom atom, boolean cleanRelevant) {
        // Removed atoms are held as objects; toString prints them by their index in the original.
        if (atom != null && !removed.contains(atom)) {
            actionApplied = true;
            removed.add(atom);
        }
        if (cleanRelevant && !cleanRelevantAtoms.contains(atom)) {
            cleanRelevantAtoms.add(atom);
        }
    }

    /**
     * Adds atom to the modified list and marks the Changes object as modified.
     * @see #isModified() isModified
     * @param atom atom modified in the result
     */
    public void modifyAtom(MolAtom atom) {
        modifyAtom(atom, true);
    }

    /**
     * Adds atom to the modified list and marks the Changes object as modified.
     * If the atom is found to be relevant in cleaning it is added to the cleaning relevant list.
     * @see #isModified() isModified
     * @param atom atom modified in the result
     * @param cleanRelevant true if the modified atom is relevant in cleaning
     */
    public void modifyAtom(MolAtom atom, boolean cleanRelevant) {       
        if (atom != null && !modified.contains(atom)) {
            actionApplied = true;
            modified.add(atom);
        }
        if (cleanRelevant && !cleanRelevantAtoms.contains(atom)) {
            cleanRelevantAtoms.add(atom);
        }
    }

    /**
     * Adds the atoms of an atom collection to the added list and marks the
     * Changes object as modified.
     * The atoms are also added to the cleaning relevant list.
     * @see #addAtom(beldetia.struc.MolAtom) addAtom
     * @see #isModified() isModified
     * @param atoms collection of atoms added to the result
     */
    public void addAllAtoms(Collection<MolAtom> atoms) {
        addAllAtoms(atoms, true);
    }

    /**
     * Adds the atoms of an atom collection to the added list and marks the
     * Changes object as modified.
     * If the atoms are relevant in cleaning they are added to the cleaning relevant list.
     * @see #addAtom(beldetia.struc.MolAtom) addAtom
     * @see #isModified() isModified
     * @param atoms collection of atoms added to the result
     * @param cleanRelevant true if the added atoms are relevant in cleaning
     */   
    public void addAllAtoms(Collection<MolAtom> atoms, boolean cleanRelevant) {       
        // A null collection is ignored and the modified flag stays as it was.
        if (atoms != null) {
            for (MolAtom atom : atoms) {
                addAtom(atom, cleanRelevant);
            }
        }
    }

    /**
     * Adds the atoms of an atom collection to the removed list and marks the
     * Changes object as modified.
     * The atoms are also added to the cleaning relevant list.
     * @see #removeAtom(beldetia.struc.MolAtom) removeAtom
     * @see #isModified() isModified
     * @param atoms collection of atoms to be "removed" in the result
     */
    public void removeAllAtoms(Collection<MolAtom> atoms) {
        removeAllAtoms(atoms, true);
    }

    /**
     * Adds the atoms of an atom collection to the removed list and marks the
     * Changes object as modified.
     * If the atoms are relevant in cleaning they are added to the cleaning relevant list.
     * @see #removeAtom(beldetia.struc.MolAtom) removeAtom
     * @see #isModified() isModified
     * @param atoms collection of atoms to be "removed" in the result
     * @param cleanRelevant true if the removed atoms are relevant in cleaning
     */
    public void removeAllAtoms(Collection<MolAtom> atoms, boolean cleanRelevant) {       
        if (atoms != null){
            for (MolAtom atom : atoms) {
                removeAtom(atom, cleanRelevant);
            }
        }
    }

    /**
     * Adds the atoms of an atom collection to the modified list and marks the
     * Changes object as modified.
     * The atoms are also added to the cleaning relevant list.
     * @see #modifyAtom(beldetia.struc.MolAtom) modifyAtom
     * @see #isModified() isModified
     * @param atoms collection of atoms modified in the result
     */
    public void modifyAllAtoms(Collection<MolAtom> atoms) {
        modifyAllAtoms(atoms, true);
    }

    /**
     * Adds the atoms of an atom collection to the modified list and marks the
     * Changes object as modified.
     * If the atoms are relevant in cleaning they are added to the cleaning relevant list.
     * @see #modifyAtom(beldetia.struc.MolAtom) modifyAtom
     * @see #isModified() isModified
     * @param atoms collection of atoms modified in the result
     * @param cleanRelevant true if the modified atoms are relevant in cleaning
     */
    public void modifyAllAtoms(Collection<MolAtom> atoms, boolean cleanRelevant) {
        if (atoms != null) {
            for (MolAtom atom : atoms) {
                modifyAtom(atom, cleanRelevant);
            }
        }
    }

    /**
     * Sets the modified state of the Changes object. It can be used for
     * resetting the modified state after all atoms been added, removed, and modified.
     * @param modified modified state to be set
     */
    public void setModified(boolean modified) {
        // This overwrites the flag set by the add, remove and modify methods. The atom lists are
        // kept.
        this.actionApplied = modified;
    }

    /**
     * Indicates the modified state of the Changes object.
     * @see #setModified(boolean) setModified(boolean)
     * @see #addAtom(beldetia.struc.MolAtom) addAtom(MolAtom)
     * @see #addAllAtoms(java.util.Collection, boolean) addAllAtoms(Collection, boolean)
     * @see #modifyAtom(beldetia.struc.MolAtom, boolean) modifyAtom(MolAtom, boolean)
     * @see #modifyAllAtoms(java.util.Collection, boolean) modifyAllAtoms(Collection, boolean)
     * @see #removeAllAtoms(java.util.Collection, boolean) removeAllAtoms(Collection, boolean)
     * @return true if modified flag is set
     */
    public boolean isModified() {
        return actionApplied;
    }

    /**
     * Returns an array of an atom index mapping from the source Molecule to the result
     * Molecule.
     * The mapping is based on the atom equality; source atoms without a result atom
     * are mapped to -1.
     * @return an array representing the mapping of atom indices from the source structure to
     * the result structure
     */
    public int[] oldToNew() {
        // Original atoms with no equal atom in the result stay at -1. For example, with original
        // atoms 0..2 where atom 1 was removed and the result holds atoms 0 and 2, the array is [0,
        // -1, 1].
        int[] oldToNew = new int[original.getAtomArray().length];
        Arrays.fill(oldToNew, -1);
        for (int i = 0; i < result.getAtomArray().length; i++) {
            Integer j = originalIndexes.get(result.getAtom(i));
            if (j != null) {
                // If two result atoms map to the same original index, the later one wins.
                oldToNew[j] = i;
            }
        }
        return oldToNew;
    }

    /**
     * Returns an array of an atom index mapping from the result Molecule to the source
     * Molecule.
     * The mapping is based on the atom equality; result atoms without a source atom
     * are mapped to -1.
     * @return an array representing the mapping of atom indices from the result structure to
     * the source structure
     */
    public int[] newToOld() {
        int[] newToOld = new int[result.getAtomArray().length];
        Arrays.fill(newToOld, -1);
        for (int i = 0; i < result.getAtomArray().length; i++) {
            Integer j = originalIndexes.get(result.getAtom(i));
            // Atoms that are new in the result get -1. In the example above the array is [0, 2].
            newToOld[i] = (j != null) ? j : -1;
        }
        return newToOld;
    }

    /**
     * Creates an "old to new" array based on a list of Changes objects. If the list
     * is null or empty an identity mapping is constucted with the help of the target
     * Molecule. Otherwise, the mapping is obtained from the first Changes element
     * of the list.
     * @param changeList list of Changes objects
     * @param target target Molecule for identity mapping construction
     * @return the "old to new" array
     */
    public static int[] oldToNew(List<Changes> changeList, Molecule target) {
        if (changeList == null || changeList.isEmpty()) {
            // The identity map has the length of target, so target must not be null when the list
            // is empty.
            int[] result = new int[target.getAtomArray().length];
            for (int i=0; i<result.length; ++i) {
                result[i] = i;
            }
            return result;
        }
        // Only the first element is used. Later Changes in the list do not take part in the
        // mapping.
        return changeList.get(0).oldToNew();
    }

    /**
     * Creates a "new to old" array based on a list of Changes objects. If the list
     * is null or empty an identity mapping is constucted with the help of the target
     * Molecule. Otherwise, the mapping is obtained from the first Changes element
     * of the list.
     * @param changeList list of Changes objects
     * @param target target Molecule for identity mapping construction
     * @return the "new to old" array
     */
    public static int[] newToOld(List<Changes> changeList, Molecule target) {
        if (changeList == null || changeList.isEmpty()) {
            int[] result = new int[target.getAtomArray().length];
            for (int i=0; i<result.length; ++i) {
                result[i] = i;
            }
            return result;
        }
        return changeList.get(0).newToOld();
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Changes {");
        // Nothing is listed unless the modified flag is set.
        if (actionApplied) {
            if (added != null && !added.isEmpty()) {
                buffer.append("Added [ ");
                for (MolAtom a : added) {
                    buffer.append(result.indexOf(a));
                    buffer.append(" ");
                }
                buffer.append("]");
            }
            if (modified != null && !modified.isEmpty()) {
                buffer.append("Modified [ ");
                for (MolAtom a : modified) {
                    buffer.append(result.indexOf(a));
                    buffer.append(" ");
                }
                buffer.append("]");
            }
            if (removed != null && !removed.isEmpty()) {
                buffer.append("Removed [ ");
                for (MolAtom a : removed) {
                    buffer.append(original.indexOf(a));
                    buffer.append(" ");
                }
                buffer.append("]");
            }
            if (cleanRelevantAtoms != null && !cleanRelevantAtoms.isEmpty()) {
                buffer.append("Cleaned [ ");
                for (MolAtom a : cleanRelevantAtoms) {
                    // Clean-relevant atoms are printed by their index in the original, so added
                    // atoms print as -1 here.
                    buffer.append(original.indexOf(a));
                    buffer.append(" ");
                }
                buffer.append("]");
            }
        }
        buffer.append("}");
        return buffer.toString();
    }

    /**
     * The modified flags are combined with OR. Atoms are appended with cleanRelevant false, and
     * the other object's clean-relevant list is merged separately without duplicates. A null
     * argument is ignored.
     */
    public void append(Changes changes) {
        if (changes != null) {
            setModified(isModified() || changes.isModified());
            // Appending a non-empty list sets the modified flag, even if the other object's flag
            // was cleared with setModified(false).
            addAllAtoms(changes.getAddedAtoms(), false);
            modifyAllAtoms(changes.getModifiedAtoms(), false);
            removeAllAtoms(changes.getRemovedAtoms(), false);
            for (MolAtom atm : changes.getCleanRelevantAtoms()) {
                if (!cleanRelevantAtoms.contains(atm)) {
                    cleanRelevantAtoms.add(atm);
                }
            }
        }
    }
    
    public StandardizerAction getAction() {
        return action;
    }

    public void setAction(StandardizerAction action) {
        this.action = action;
    }

}
