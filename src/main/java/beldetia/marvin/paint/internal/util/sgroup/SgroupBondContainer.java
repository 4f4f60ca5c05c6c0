/*
 * Keeps two lists paired by index, one of sgroup bond entities and one of the MolBond each belongs
 * to, plus a set of marked indexes that decides which pairs survive a rebuild. Every method that
 * changes one list changes the other at the same index, and the iterator advances both together so
 * removing through it keeps them aligned. Callers mark the pairs to keep, directly or through add,
 * updated, removeAtom or updateReferences, and removeUnmarkedBonds then drops every unmarked pair
 * and clears the marks. Bonds are matched by object identity, entities by equals.
 */
package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.util.MDocumentCloneable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SgroupBondContainer implements Iterable<SgroupBondEntity>, MDocumentCloneable {
    private List<SgroupBondEntity> sgroupBonds = new ArrayList<SgroupBondEntity>();
    private List<MolBond> bonds = new ArrayList<MolBond>();
    private Set<Integer> markedBonds = new HashSet<Integer>();

    /**
     * The new pair lands at the end of both lists and is marked at once, so a removeUnmarkedBonds
     * right after adding keeps it.
     */
    public void add(SgroupBondEntity bondToReg, MolBond bond) {
        sgroupBonds.add(bondToReg);
        bonds.add(bond);
        mark(bond);
    }

    public boolean contains(SgroupBondEntity bondToReg) {
        return sgroupBonds.contains(bondToReg);
    }

    public Iterator<SgroupBondEntity> iterator() {
        return new SgroupBondContainerIterator();
    }

    /**
     * next and remove act on both list iterators in the same step, so the entity and bond lists
     * keep equal length after removal through this iterator.
     */
    private class SgroupBondContainerIterator implements Iterator<SgroupBondEntity> {
        private final Iterator<SgroupBondEntity> iterator;
        private final Iterator<MolBond> helperIterator;

        public SgroupBondContainerIterator() {
            iterator = sgroupBonds.iterator();
            helperIterator = bonds.iterator();
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public SgroupBondEntity next() {
            helperIterator.next();
            return iterator.next();
        }

        public void remove() {
            iterator.remove();
            helperIterator.remove();
        }
    }

    public void clear() {
        sgroupBonds.clear();
        bonds.clear();
        markedBonds.clear();
    }

    /**
     * Marking the same bond twice has no further effect because the marks are a set of indexes.
     */
    public void mark(MolBond bond) {
        int index = findIndexOfMolBond(bond);
        if (index < 0) {
            throw new IllegalArgumentException("Only contained bonds can be marked.");
        }
        markedBonds.add(index);
    }

    /**
     * Compares with == and returns the first matching index, or -1 when the bond is absent.
     */
    private int findIndexOfMolBond(MolBond bond) {
        for (int i = 0; i < bonds.size(); i++) {
            if (bonds.get(i) == bond) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds both lists from the marked indexes only, in the set's iteration order, then clears
     * the marks; calling it again without new marks therefore empties the container.
     */
    public void removeUnmarkedBonds() {
        List<SgroupBondEntity> toKeepSgroupBonds = new ArrayList<SgroupBondEntity>();
        List<MolBond> toKeepBonds = new ArrayList<MolBond>();
        for (Integer markedIndex : markedBonds) {
            int idx = markedIndex;
            toKeepSgroupBonds.add(sgroupBonds.get(idx));
            toKeepBonds.add(bonds.get(idx));
        }
        sgroupBonds.clear();
        bonds.clear();
        sgroupBonds.addAll(toKeepSgroupBonds);
        bonds.addAll(toKeepBonds);
        markedBonds.clear();
    }

    public int size() {
        return sgroupBonds.size();
    }

    public SgroupBondEntity get(int index) {
        return sgroupBonds.get(index);
    }

    /**
     * Exactly the entity at index is highlighted and all others are cleared; an index outside the
     * lists, such as 5 with three entries, clears every highlight.
     */
    public void setHighLighted(int index) {
        for (int i = 0; i < sgroupBonds.size(); i++) {
            sgroupBonds.get(i).setHighlighted(i == index);
        }
    }

    public MolBond getMolBond(int index) {
        // With three bonds, requesting 3 fails with the range [0, 2] in the message.
        if (index < 0 || index >= bonds.size()) {
            throw new IllegalArgumentException("You can only request indexes between [0, " + (bonds.size() - 1) + "] and you have requested: " + index);
        }
        return bonds.get(index);
    }

    /**
     * The new entity takes the old one's place and highlight state, and its index is marked; a
     * bond not in the container leaves everything unchanged.
     */
    public void updated(SgroupBondEntity bondToReg, MolBond bond) {
        int index = findIndexOfMolBond(bond);
        if (index > -1) {
            SgroupBondEntity previousEntity = sgroupBonds.get(index);
            bondToReg.setHighlighted(previousEntity.isHighlighted());
            sgroupBonds.remove(index);
            sgroupBonds.add(index, bondToReg);
            markedBonds.add(index);
        }
    }

    public boolean contains(MolBond bond) {
        for (MolBond contained : bonds) {
            // object identity is intentional
            if (contained == bond) {
                return true;
            }
        }
        return false;
    }

    /**
     * Existing marks are discarded first, then only bonds with the atom on neither end are marked,
     * so the following rebuild drops every bond touching the atom.
     */
    public void removeAtom(MolAtom atom) {
        markedBonds.clear();
        for (int i = 0; i < bonds.size(); i++) {
            MolBond bond = bonds.get(i);
            if (bond.getAtom1() != atom && bond.getAtom2() != atom) {
                markedBonds.add(i);
            }
        }
        removeUnmarkedBonds();
    }

    public SgroupBondContainer clone() {
        try {
            SgroupBondContainer clone = (SgroupBondContainer) super.clone();
            // The marks are copied into a new set and each entity is cloned, so changes to the
            // clone's lists do not reach this container.
            clone.markedBonds = new HashSet<Integer>(markedBonds);
            clone.sgroupBonds = new ArrayList<SgroupBondEntity>(sgroupBonds.size());
            for (SgroupBondEntity aminoEntity : sgroupBonds) {
                clone.sgroupBonds.add(aminoEntity.clone());
            }
            clone.bonds = new ArrayList<MolBond>();
            for (MolBond bond : bonds) {
                /*
                 *  the bond itself is not cloned, only the reference is kept;
                 *  updateReferences replaces it with the bond of the new document.
                 */
                clone.bonds.add(bond);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // should not happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the first MChemicalStruct in the document and returns null when there is none.
     */
    private MoleculeGraph getGraphUnionOfMDocument(MDocument doc) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject object = doc.getObject(i);
            if (object instanceof MChemicalStruct) {
                return ((MChemicalStruct) object).getMoleculeGraph().getGraphUnion();
            }
        }
        return null;
    }

    public void updateReferences(MDocument oldDoc, MDocument newDoc) {
        MoleculeGraph oldMg = getGraphUnionOfMDocument(oldDoc);
        MoleculeGraph newMg = getGraphUnionOfMDocument(newDoc);
        // A bond is kept only if its index in the old graph union also exists in the new one; the
        // bond at that index replaces it and the pair is marked.
        markedBonds.clear();
        for (int i = 0; i < bonds.size(); i++) {
            int index = oldMg.indexOf(bonds.get(i));
            if (index > -1 && index < newMg.getBondCount()) {
                bonds.remove(i);
                bonds.add(i, newMg.getBond(index));
                markedBonds.add(i);
            }
        }
        removeUnmarkedBonds();
        // Runs after the rebuild so only surviving entities update their own references.
        for (int i = 0; i < sgroupBonds.size(); i++) {
            sgroupBonds.get(i).updateReferences(oldDoc, newDoc);
        }
    }

    public void removeBond(MolBond b) {
        int index = findIndexOfMolBond(b);
        if (index > -1) {
            // Both lists lose the same index to stay paired; marked indexes are shifted to match.
            bonds.remove(index);
            sgroupBonds.remove(index);
            Set<Integer> shiftedMarks = new HashSet<Integer>();
            for (Integer marked : markedBonds) {
                // For example, marks {0, 2, 3} with index 2 removed become {0, 2}: mark 0 stays,
                // mark 2 is dropped with its pair and mark 3 shifts down.
                if (marked < index) {
                    shiftedMarks.add(marked);
                } else if (marked > index) {
                    shiftedMarks.add(marked - 1);
                }
            }
            markedBonds = shiftedMarks;
        }
    }

    public int indexOf(SgroupBondEntity aBond) {
        return sgroupBonds.indexOf(aBond);
    }

}
