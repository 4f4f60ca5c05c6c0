package beldetia.util.iterator;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Creates iterators over the atoms and bonds of a molecule graph that skip the atoms excluded by
 * the atom behaviour flags (and every bond touching an excluded atom). Subclasses may override
 * {@link #isExcludedAtom(MolAtom)} and {@link #isExcludedBond(MolBond)} for other filters.
 * <p>
 * The iterators read the graph at the time of each step, so the graph must not change while one
 * is in use.
 */
public class IteratorFactory {

    /** Atom behaviour: visit every atom. */
    public static final int INCLUDE_ALL_ATOMS = 0;
    /** Atom behaviour flag: skip pseudo atoms. */
    public static final int SKIP_PSEUDO_ATOMS = 1;
    /** Atom behaviour flag: skip explicit hydrogen atoms. */
    public static final int SKIP_EXPLICIT_H = 2;
    /** Atom behaviour flag: skip lone pair atoms. */
    public static final int SKIP_LONE_PAIRS = 4;
    /** Atom behaviour flag: skip multicenter atoms and R-group attachment point atoms. */
    public static final int SKIP_SPECIAL_ATOMS = 8;
    /** Bond behaviour: visit every bond between included atoms. */
    public static final int INCLUDE_ALL_BONDS = 0;
    /** Bond behaviour flag: skip coordinate bonds. */
    public static final int SKIP_COORDINATE_BONDS = 1;

    /** Atomic numbers of the special atoms, as in {@link MolAtom}. */
    private static final int LONE_PAIR = 130;
    private static final int PSEUDO = 136;
    private static final int MULTICENTER = 137;
    private static final int RGROUP_ATTACHMENT = 138;
    /** Bond type of coordinate bonds, as in {@link MolBond}. */
    private static final int COORDINATE_BOND_TYPE = 9;

    private final MoleculeGraph mol;
    private final int atomBehavior;
    private final int bondBehavior;

    /**
     * Creates a factory whose iterators visit every atom and bond of the graph.
     */
    public IteratorFactory(MoleculeGraph mol) {
        this(mol, INCLUDE_ALL_ATOMS, INCLUDE_ALL_BONDS);
    }

    /**
     * @param mol the graph to iterate
     * @param atomBehavior sum of atom behaviour flags ({@code SKIP_*} atom constants)
     * @param bondBehavior sum of bond behaviour flags ({@code SKIP_*} bond constants)
     */
    public IteratorFactory(MoleculeGraph mol, int atomBehavior, int bondBehavior) {
        this.mol = mol;
        this.atomBehavior = atomBehavior;
        this.bondBehavior = bondBehavior;
    }

    /** Returns whether the iterators skip the given atom. */
    public boolean isExcludedAtom(MolAtom atom) {
        int atno = atom.getAtno();
        // Flags combine by addition or OR. Example: 6 = SKIP_EXPLICIT_H + SKIP_LONE_PAIRS skips
        // atoms with atomic number 1 and lone pairs. Flags not set here have no effect.
        return ((atomBehavior & SKIP_PSEUDO_ATOMS) != 0 && atno == PSEUDO)
                || ((atomBehavior & SKIP_EXPLICIT_H) != 0 && atno == 1)
                || ((atomBehavior & SKIP_LONE_PAIRS) != 0 && atno == LONE_PAIR)
                || ((atomBehavior & SKIP_SPECIAL_ATOMS) != 0
                        && (atno == MULTICENTER || atno == RGROUP_ATTACHMENT));
    }

    /** Returns whether the iterators skip the given bond; bonds of excluded atoms are skipped. */
    public boolean isExcludedBond(MolBond bond) {
        // A bond is skipped if either end atom is skipped, so no iterator yields a bond to a
        // skipped atom. Subclasses overriding isExcludedAtom change bonds too.
        return isExcludedAtom(bond.getAtom1()) || isExcludedAtom(bond.getAtom2())
                || ((bondBehavior & SKIP_COORDINATE_BONDS) != 0
                        && bond.getType() == COORDINATE_BOND_TYPE);
    }

    /** Creates an iterator over the included atoms, in index order. */
    public AtomIterator createAtomIterator() {
        return new AtomIterator();
    }

    /** Creates an iterator over the included bonds, in index order. */
    public BondIterator createBondIterator() {
        return new BondIterator();
    }

    /** Creates an iterator over the included bonds of the given atom. */
    public BondNeighbourIterator createBondNeighbourIterator(MolAtom atom) {
        return new BondNeighbourIterator(atom);
    }

    /**
     * Creates an iterator over the R-group members of the structure (none if it is not an
     * {@link RgMolecule}); the root structure is not among them.
     */
    public RgComponentIterator createRgComponentIterator() {
        return new RgComponentIterator();
    }

    /** Iterator over the R-group members of an R-group structure, R-group by R-group. */
    public class RgComponentIterator extends Filtered<Molecule> {
        private final List<Molecule> members = new ArrayList<Molecule>();

        /**
         * Members are collected once, here. Unlike the atom and bond iterators, later changes to
         * the R-groups are not seen.
         */
        RgComponentIterator() {
            if (mol instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule) mol;
                for (int i = 0; i < rg.getRgroupCount(); ++i) {
                    for (int j = 0; j < rg.getRgroupMemberCount(i); ++j) {
                        members.add(rg.getRgroupMember(i, j));
                    }
                }
            }
            // Must run after members is filled, because advance() reads size().
            advance();
        }

        @Override
        int size() {
            return members.size();
        }

        @Override
        Molecule get(int i) {
            return members.get(i);
        }

        @Override
        boolean excluded(Molecule m) {
            return false;
        }
    }

    /** Common look-ahead logic: finds the next included element of an indexed sequence. */
    private abstract static class Filtered<T> implements Iterator<T> {
        /**
         * Index of the next element to return, or at least size() when done. It starts at -1 so
         * the first advance() lands on index 0.
         */
        private int next = -1;

        abstract int size();

        abstract T get(int i);

        abstract boolean excluded(T t);

        /**
         * Always moves at least one step, then skips excluded elements.
         */
        final void advance() {
            do {
                ++next;
            } while (next < size() && excluded(get(next)));
        }

        @Override
        public boolean hasNext() {
            // size() is read on every call, so a graph changed during iteration can skip or repeat
            // elements.
            return next < size();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // The element is taken before advance() looks ahead, so excluded() is already called
            // on the following element before this one is returned.
            T t = get(next);
            advance();
            return t;
        }
    }

    /** Iterator over the included atoms of the graph. */
    public class AtomIterator extends Filtered<MolAtom> {
        /**
         * Every subclass constructor must call advance(). Without it next stays -1, and next()
         * would ask for element -1.
         */
        AtomIterator() {
            advance();
        }

        @Override
        int size() {
            return mol.getAtomCount();
        }

        @Override
        MolAtom get(int i) {
            return mol.getAtom(i);
        }

        @Override
        boolean excluded(MolAtom a) {
            return isExcludedAtom(a);
        }
    }

    /** Iterator over the included bonds of the graph. */
    public class BondIterator extends Filtered<MolBond> {
        BondIterator() {
            advance();
        }

        @Override
        int size() {
            return mol.getBondCount();
        }

        @Override
        MolBond get(int i) {
            return mol.getBond(i);
        }

        @Override
        boolean excluded(MolBond b) {
            return isExcludedBond(b);
        }
    }

    /** Iterator over the included bonds of one atom. */
    public class BondNeighbourIterator extends Filtered<MolBond> {
        private final MolAtom atom;

        BondNeighbourIterator(MolAtom atom) {
            this.atom = atom;
            advance();
        }

        @Override
        int size() {
            // Only this atom's bonds, filtered by the same bond rules as the whole graph.
            return atom.getBondCount();
        }

        @Override
        MolBond get(int i) {
            return atom.getBond(i);
        }

        @Override
        boolean excluded(MolBond b) {
            return isExcludedBond(b);
        }
    }
}
