package beldetia.struc;

import java.util.Arrays;

/**
 * Index-based iterators and atom property access used by the 3D viewer to draw molecules,
 * macromolecule chains and hetero groups through one interface.
 * <p>
 * An atom iterator walks atom indexes ({@link AtomIteratorInterface#current()}) and gives the
 * coordinates and type of the current atom; a bond iterator gives, for its current bond, the
 * data of end 1 and end 2 (and, as "end 0", a reference point fixing the plane of a multiple
 * bond). Iterators are restarted with {@code reset()} and moved with {@code next()}.
 */
public class MoleculeIterators {

    /** Atom type (atomic number) of hydrogen. */
    private static final int HYDROGEN = 1;

    /** Something the viewer can draw through iterators. */
    public interface MoleculeInterface {

        /** Returns the number of atoms, with or without the hydrogens. */
        int getAtomCount(boolean enumerateHydrogens);

        /** Returns the atom iterator, with or without the hydrogens. */
        AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens);

        /** Returns the per-atom properties. */
        AtomPropertyInterface getAtomProperty();

        /** Returns the number of bonds, with or without the bonds of hydrogens. */
        int getBondCount(boolean enumerateHydrogens);

        /** Returns the bond iterator, with or without the bonds of hydrogens. */
        BondIteratorInterface getBondIterator(boolean enumerateHydrogens);
    }

    /** Iterator over atom indexes. */
    public interface AtomIteratorInterface {

        /** Restarts the iteration. */
        void reset();

        /** Tells whether there is a current atom. */
        boolean hasNext();

        /** Steps to the next atom. */
        void next();

        /** Returns the index of the current atom. */
        int current();

        /** Returns the number of atoms the iterator visits. */
        int getCount();

        /** Returns the largest atom index the iterator can give (0 when there are no atoms). */
        int getMaxIndex();

        /**
         * Coordinates of the current atom, read from the molecule at call time; valid only while
         * hasNext() is true.
         */
        double getX();

        double getY();

        double getZ();

        /** Returns the atomic number of the current atom. */
        int getAtomType();

        /**
         * Returns the secondary structure type of the current atom: 0 coil or none, 1 turn,
         * 2 helix, 3 sheet.
         */
        int getSecondaryStructureType();

        /**
         * Returns the label of the current atom: for residue atoms the atom name padded to three
         * characters followed by the residue name and number (e.g. {@code "CA ALA 12"}), otherwise
         * the element symbol.
         */
        String getResidueAtomLabel();
    }

    /** Iterator over bonds; atom data are asked for end 1 or 2 of the current bond. */
    public interface BondIteratorInterface {

        /** Restarts the iteration. */
        void reset();

        /** Tells whether there is a current bond. */
        boolean hasNext();

        /** Steps to the next bond. */
        void next();

        /** Returns the number of bonds the iterator visits. */
        int getCount();

        /** Returns the index of the atom at end 1 or 2 of the current bond. */
        int getAtomIndex(int which);

        /** Returns the atomic number of the atom at end 1 or 2. */
        int getAtomType(int which);

        /**
         * Returns the x coordinate of end 1 or 2; for 0 that of a neighbour atom fixing the plane
         * of a multiple bond, or NaN when the bond has no other neighbour.
         */
        float getX(int which);

        /** Like {@link #getX(int)} for y. */
        float getY(int which);

        /** Like {@link #getX(int)} for z. */
        float getZ(int which);

        /** Returns the bond type: 1 single, 2 double, 3 triple, 4 aromatic. */
        int getBondType();

        /** Returns the residue type id of the atom at end 1 or 2, -1 outside residues. */
        int getResidueType(int which);

        /** Returns the secondary structure type of the atom at end 1 or 2. */
        int getSecondaryStructureType(int which);
    }

    /** Per-atom properties, by atom index. */
    public interface AtomPropertyInterface {

        /** Sets the object whose atoms are described. */
        void setMolecule(Object mol);

        /** Returns the atomic number of an atom. */
        int getType(int idx);

        /** Returns the display label of an atom. */
        String getLabel(int idx);

        /** Returns the formal charge of an atom. */
        float getCharge(int idx);

        /** Returns the crystallographic temperature factor of an atom (0 when unknown). */
        float getBFactor(int idx);

        /** Returns the partial charge of an atom. */
        float getPartialAtomCharge(int idx) throws Exception;

        /** Returns the residue type id of an atom, -1 outside residues. */
        int getResidueTypeId(int idx);

        /** Returns the secondary structure type of an atom. */
        int getSecondaryStructureType(int idx);

        /**
         * Coordinates of the atom with the given index.
         */
        float getX(int idx);

        float getY(int idx);

        float getZ(int idx);
    }

    /** Returns a new atom iterator for a {@link Molecule}; set its molecule before use. */
    public MoleculeAtomIterator getMoleculeAtomIterator() {
        return new MoleculeAtomIterator();
    }

    /** Returns a new bond iterator for a {@link Molecule}; set its molecule before use. */
    public MoleculeBondIterator getMoleculeBondIterator() {
        return new MoleculeBondIterator();
    }

    /**
     * Atom iterator over a molecule, optionally skipping hydrogen atoms. The set of atoms is
     * re-read from the molecule on every {@link #reset()}; coordinates are always read live.
     */
    public static class MoleculeAtomIterator implements AtomIteratorInterface {

        private Molecule mol;
        private boolean enumerateHydrogens;
        /**
         * Visited atom indexes in ascending order. This starts empty so hasNext() is false until
         * setMolecule() has run.
         */
        private int[] indexes = new int[0];
        private int pos;

        /** Sets the molecule and whether hydrogens are visited, and restarts the iteration. */
        public void setMolecule(Molecule mol, boolean enumerateHydrogens) {
            this.mol = mol;
            this.enumerateHydrogens = enumerateHydrogens;
            reset();
        }

        @Override
        public void reset() {
            // The molecule must have been set; each reset rebuilds the index list, so atoms added
            // or removed since the last reset show up only after a reset.
            int n = mol.getAtomCount();
            int[] idx = new int[n];
            int k = 0;
            for (int i = 0; i < n; i++) {
                if (enumerateHydrogens || mol.getAtom(i).getAtno() != HYDROGEN) {
                    idx[k++] = i;
                }
            }
            // Trimmed to the k kept atoms so the length is the count. For example, 5 atoms with 2
            // hydrogens skipped give 3 indexes.
            indexes = Arrays.copyOf(idx, k);
            pos = 0;
        }

        @Override
        public boolean hasNext() {
            return pos < indexes.length;
        }

        @Override
        public void next() {
            pos++;
        }

        @Override
        public int current() {
            // Throws ArrayIndexOutOfBoundsException once the iteration has passed its end.
            return indexes[pos];
        }

        @Override
        public int getCount() {
            return indexes.length;
        }

        @Override
        public int getMaxIndex() {
            // Indexes are ascending, so the last one is the largest; for {0, 2, 5} this gives 5.
            // An empty iterator also gives 0, the same as one visiting only atom 0.
            return indexes.length == 0 ? 0 : indexes[indexes.length - 1];
        }

        @Override
        public double getX() {
            return mol.getAtom(current()).getX();
        }

        @Override
        public double getY() {
            return mol.getAtom(current()).getY();
        }

        @Override
        public double getZ() {
            return mol.getAtom(current()).getZ();
        }

        @Override
        public int getAtomType() {
            return mol.getAtom(current()).getAtno();
        }

        @Override
        public int getSecondaryStructureType() {
            // A plain molecule carries no secondary structure, so this is always 0 (coil or none).
            return 0;
        }

        @Override
        public String getResidueAtomLabel() {
            // A plain molecule has no residues, so the label is always the element symbol.
            return mol.getAtom(current()).getSymbol();
        }
    }

    /**
     * Bond iterator over a molecule, optionally skipping the bonds of hydrogen atoms. The set of
     * bonds is re-read from the molecule on every {@link #reset()}.
     */
    public static class MoleculeBondIterator implements BondIteratorInterface {

        private Molecule mol;
        private boolean enumerateHydrogens;
        private MolBond[] bonds = new MolBond[0];
        private int pos;

        /** Sets the molecule and whether bonds of hydrogens are visited, and restarts. */
        public void setMolecule(Molecule mol, boolean enumerateHydrogens) {
            this.mol = mol;
            this.enumerateHydrogens = enumerateHydrogens;
            reset();
        }

        @Override
        public void reset() {
            int n = mol.getBondCount();
            MolBond[] b = new MolBond[n];
            int k = 0;
            for (int i = 0; i < n; i++) {
                MolBond bond = mol.getBond(i);
                // When hydrogens are skipped, a bond is dropped if either end is a hydrogen.
                if (enumerateHydrogens || (bond.getAtom1().getAtno() != HYDROGEN
                        && bond.getAtom2().getAtno() != HYDROGEN)) {
                    b[k++] = bond;
                }
            }
            // Trimmed to the kept bonds, as for atoms.
            bonds = Arrays.copyOf(b, k);
            pos = 0;
        }

        @Override
        public boolean hasNext() {
            return pos < bonds.length;
        }

        @Override
        public void next() {
            pos++;
        }

        @Override
        public int getCount() {
            return bonds.length;
        }

        private MolAtom atom(int which) {
            // Any value other than 1 selects end 2, including 0 here; only the coordinate getters
            // treat 0 as the reference point.
            return which == 1 ? bonds[pos].getAtom1() : bonds[pos].getAtom2();
        }

        /** Returns a neighbour of either end other than the other end, or null. */
        private MolAtom reference() {
            // Searches the neighbours of end 1 first, then those of end 2, and takes the first one
            // found. Hydrogens are passed over when they are not visited, so the reference is a
            // drawn atom. It is recomputed on each call, so getX/Y/Z(0) agree only while the
            // molecule is unchanged.
            MolBond b = bonds[pos];
            for (MolAtom end : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
                MolAtom other = b.getOtherAtom(end);
                for (int i = 0; i < end.getBondCount(); i++) {
                    MolAtom n = end.getLigand(i);
                    if (n != other && (enumerateHydrogens || n.getAtno() != HYDROGEN)) {
                        return n;
                    }
                }
            }
            return null;
        }

        @Override
        public int getAtomIndex(int which) {
            // This is the index in the whole molecule, not the position within this iteration.
            return mol.indexOf(atom(which));
        }

        @Override
        public int getAtomType(int which) {
            return atom(which).getAtno();
        }

        @Override
        public float getX(int which) {
            MolAtom a = which == 0 ? reference() : atom(which);
            // NaN when neither end has another neighbour, for example a bond between two otherwise
            // unbonded atoms.
            return a == null ? Float.NaN : (float) a.getX();
        }

        @Override
        public float getY(int which) {
            MolAtom a = which == 0 ? reference() : atom(which);
            return a == null ? Float.NaN : (float) a.getY();
        }

        @Override
        public float getZ(int which) {
            MolAtom a = which == 0 ? reference() : atom(which);
            return a == null ? Float.NaN : (float) a.getZ();
        }

        @Override
        public int getBondType() {
            return bonds[pos].getType();
        }

        @Override
        public int getResidueType(int which) {
            // Molecule atoms belong to no residue, so this is always -1.
            return -1;
        }

        @Override
        public int getSecondaryStructureType(int which) {
            return 0;
        }
    }
}
