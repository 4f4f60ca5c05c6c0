package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Class is for unique identification of an atom in the Molecule[]. The indexes
 * of the Reaction Products are used to identify an individual atom. The order
 * is the same as it is in the RxnMolecule.outputReactionProducts. A property of
 * the atom represent the mapping in a reaction arrow. After deleting a
 * molecule, the index of this may be negative.
 * 
 * A special situation is when the index of atom is negative. This stands for
 * explicit hydrogen added to a molecule.
 */
public class AtomIdentifier implements Comparable<AtomIdentifier> {

    private final int moleculeIndex;
    // negative, if it was an explicit hydrogen, which is added to the molecule
    // while applying the reaction.
    private final int atomIndex;
    /**
     * Not part of equals, hashCode or compareTo, so identifiers that differ only in this map index
     * count as the same key.
     */
    private int reactionSchemaMap;

    public AtomIdentifier(int moleculeIndex, int atomIndex) {
        this.moleculeIndex = moleculeIndex;
        this.atomIndex = atomIndex;
    }

    public AtomIdentifier(int moleculeIndex, int atomIndex,
            int reactionSchemaMap) {
        this(moleculeIndex, atomIndex);
        this.reactionSchemaMap = reactionSchemaMap;
    }

    public void setReactionSchemaMap(int mapIndex) {
        this.reactionSchemaMap = mapIndex;
    }

    public int getMoleculeIndex() {
        return moleculeIndex;
    }

    public int getAtomIndex() {
        return atomIndex;
    }

    public int getReactionSchemaMap() {
        return reactionSchemaMap;
    }

    @Override
    public String toString() {
        return String.format("[Molecule %d, Atom %d, MapIndex %d]",
                moleculeIndex, atomIndex, reactionSchemaMap);
    }

    @Override
    public int hashCode() {
        // Uses atom and molecule index only, in line with equals. Example: molecule 2, atom 5
        // gives (31 + 5) * 31 + 2 = 1118.
        final int prime = 31;
        int result = 1;
        result = prime * result + atomIndex;
        result = prime * result + moleculeIndex;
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
        AtomIdentifier other = (AtomIdentifier) obj;
        if (atomIndex != other.atomIndex) {
            return false;
        }
        // Only non-negative molecule indexes can be equal, so two orphans with the same indexes
        // never match unless they are the same instance.
        if (moleculeIndex >= 0 && other.moleculeIndex >= 0 && moleculeIndex == other.moleculeIndex) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns null for orphans; otherwise moleculeIndex must lie within the array and atomIndex
     * within that molecule.
     */
    public MolAtom getAtom(Molecule[] outputMolecules) {
        if (isOrphanAtom()) {
            return null;
        }
        return outputMolecules[moleculeIndex].getAtom(atomIndex);
    }
    
    @Override
    public int compareTo(AtomIdentifier other) {
        // A null argument sorts after this one.
        if (other == null) {
            return -1;
        }
        // Orders by molecule index, then atom index, so negative indexes sort before real ones.
        if (other.moleculeIndex != moleculeIndex) {
            return Integer.compare(moleculeIndex, other.moleculeIndex);
        } else if (other.atomIndex != atomIndex) {
            return Integer.compare(atomIndex, other.atomIndex);
        } else {
            return 0;
        }
    }
    
    /**
     * A negative index is the result of a deleted or a side chain added atom.
     */
    public boolean isOrphanAtom() {
        return moleculeIndex < 0 || atomIndex < 0;
    }
    
    /**
     * Orphans are never virgin; otherwise the output atom must have no parent.
     */
    public boolean isVirginAtom(Molecule[] outputMolecules) {
        return !isOrphanAtom() && getAtom(outputMolecules).getParent() == null;
    }
    
    /**
     * Check whether it is explicitized hydrogen.
     * 
     * @return true, when it is an explicitized hydrogen. When side chain added
     *         atom or not explicitized hydrogen, return with false.
     */
    public boolean isExplicitizedHydrogen() {
        return moleculeIndex >= 0 && atomIndex < 0;
    }
}
