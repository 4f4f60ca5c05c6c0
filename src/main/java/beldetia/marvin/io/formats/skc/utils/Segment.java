package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of objects written together in an SKC file: atoms, bonds, nested segments and
 * S-groups. Indices written in the file (bond ends, attachment records) are positions in
 * {@link #getObjects()}, so the adders keep the atoms first, then the bonds, then the nested
 * segments, then the S-groups.
 */
public class Segment {

    /**
     * Order rule: atoms, bonds, nested segments, then S-groups. File indices are positions in this
     * list.
     */
    private List<Object> objects = new ArrayList<>();

    public Segment() {
    }

    /** Creates a segment of the atoms and bonds of a graph. */
    public Segment(MoleculeGraph graph) {
        // Atoms come first, then bonds, each in graph order, which meets the order rule.
        for (MolAtom a : graph.getAtomArray()) {
            objects.add(a);
        }
        for (MolBond b : graph.getBondArray()) {
            objects.add(b);
        }
    }

    public void addAtom(MolAtom atom) {
        // The atom is inserted after the last atom, ahead of any bond, segment or group.
        objects.add(endOf(MolAtom.class), atom);
    }

    public void addBond(MolBond bond) {
        objects.add(endOf(MolBond.class), bond);
    }

    public void addChildSegment(Segment child) {
        objects.add(endOf(Segment.class), child);
    }

    public void addSgroup(Sgroup sgroup) {
        // Groups always come last, so a plain append keeps the order.
        objects.add(sgroup);
    }

    /** The objects in file order (the live list). */
    public List<Object> getObjects() {
        // Adding to this list directly bypasses the ordering of the adders.
        return objects;
    }

    /**
     * The list is used as given, with no check of its order.
     */
    public void setObjects(List<Object> objects) {
        this.objects = objects;
    }

    /** The atoms of this block (not of the nested segments), in order. */
    public List<MolAtom> getMolAtoms() {
        return select(MolAtom.class);
    }

    /** The bonds of this block (not of the nested segments), in order. */
    public List<MolBond> getMolBonds() {
        return select(MolBond.class);
    }

    /** The nested segments, in order. */
    public List<Segment> getChildren() {
        return select(Segment.class);
    }

    private <T> List<T> select(Class<T> c) {
        List<T> result = new ArrayList<>();
        for (Object o : objects) {
            if (c.isInstance(o)) {
                result.add(c.cast(o));
            }
        }
        return result;
    }

    /** The position after the last object of the kind c or of a kind that precedes it. */
    private int endOf(Class<?> c) {
        // Example: for [atom, bond, segment, group], endOf(MolBond) is 2, so a new bond goes after
        // the existing one.
        Class<?>[] order = {MolAtom.class, MolBond.class, Segment.class};
        int end = 0;
        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.get(i);
            for (Class<?> k : order) {
                if (k.isInstance(o)) {
                    end = i + 1;
                    break;
                }
                // Kinds after c are not tested, so an object of a later kind does not move end.
                if (k == c) {
                    break;
                }
            }
        }
        // An empty list, or one with only later kinds, gives 0.
        return end;
    }
}
