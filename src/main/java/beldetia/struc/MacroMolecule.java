package beldetia.struc;

import beldetia.struc.MoleculeIterators.AtomIteratorInterface;
import beldetia.struc.MoleculeIterators.AtomPropertyInterface;
import beldetia.struc.MoleculeIterators.BondIteratorInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A macromolecule as a PDB entry describes it: polymer chains (proteins with their residues and
 * helix, sheet and turn records; nucleic acids) and hetero components (ligands, water, ions).
 * <p>
 * Polymer atoms are indexed from 0 within their chain; the viewer reaches them through the
 * {@link MoleculeIterators} interfaces. A chain can be turned into an ordinary {@link Molecule}
 * with {@link Polymer#addToMolecule(Molecule)}; a hetero component holds a {@link Molecule}.
 */
public class MacroMolecule {

    /** Secondary structure type of atoms outside helices, sheets and turns. */
    public static final int COIL = 0;
    /** Secondary structure type of atoms in turns. */
    public static final int TURN = 1;
    /** Secondary structure type of atoms in helices. */
    public static final int HELIX = 2;
    /** Secondary structure type of atoms in sheets. */
    public static final int SHEET = 3;

    /**
     * Residue names by residue type id (the order of the viewer's residue colour tables); the
     * last one, UNK, stands for every other residue.
     */
    private static final String[] RESIDUE_NAMES = {
        "ALA", "ARG", "ASN", "ASP", "ASX", "CYS", "GLN", "GLU", "GLX", "GLY", "HIS", "ILE", "LEU",
        "LYS", "MET", "PHE", "PRO", "SER", "THR", "TRP", "TYR", "VAL", "A", "C", "G", "I", "T", "U",
        "UNK"
    };

    private final String name;
    private final List<Polymer> polymers = new ArrayList<>();
    private final List<HeteroComponent> heteroComponents = new ArrayList<>();

    /**
     * @param name the name of the entry (for example the PDB id or title)
     */
    public MacroMolecule(String name) {
        this.name = name;
    }

    /** Returns the name of the entry. */
    public String getName() {
        return name;
    }

    /** Appends a polymer chain. */
    public void addPolymer(Polymer polymer) {
        polymers.add(polymer);
    }

    public int getPolymerCount() {
        return polymers.size();
    }

    public Polymer getPolymer(int i) {
        return polymers.get(i);
    }

    /** Appends a hetero component. */
    public void addHeteroComponent(HeteroComponent hc) {
        heteroComponents.add(hc);
    }

    public int getHeteroComponentCount() {
        return heteroComponents.size();
    }

    public HeteroComponent getHeteroComponent(int i) {
        return heteroComponents.get(i);
    }

    /** Returns the number of atoms in all chains and hetero components. */
    public int getAtomCount() {
        int n = 0;
        for (Polymer p : polymers) {
            n += p.getAtomCount();
        }
        for (HeteroComponent h : heteroComponents) {
            n += h.getMolecule().getAtomCount();
        }
        return n;
    }

    /**
     * Returns the residue type id of a residue name: 0 to 21 for the amino acids (with ASX and
     * GLX), 22 to 27 for the nucleotides A, C, G, I, T, U (also as DNA names like "DA"), and 28
     * for anything else.
     */
    public static int getResidueTypeId(String residueName) {
        // Case and surrounding spaces are ignored. A two-letter name starting with D or + loses
        // that letter, so " da" gives "A" = 22 and "DT" gives "T" = 26.
        String n = residueName.trim().toUpperCase();
        if (n.length() == 2 && (n.charAt(0) == 'D' || n.charAt(0) == '+')) {
            n = n.substring(1);
        }
        // The loop stops before the last entry, so every unmatched name, "UNK" included, gets the
        // last index, 28. Inserting names moves the id of UNK and of every name after the
        // insertion.
        for (int i = 0; i < RESIDUE_NAMES.length - 1; i++) {
            if (RESIDUE_NAMES[i].equals(n)) {
                return i;
            }
        }
        return RESIDUE_NAMES.length - 1;
    }

    /** Pads an atom name to three characters, or appends a space to a longer one. */
    private static String atomLabel(String atomName, String residueName, int seqNo) {
        // The do-while always adds at least one space, so the atom and residue names never run
        // together: "CA" gives "CA ALA 12", "N" gives "N  ALA 12", "CB1" gives "CB1 ALA 12".
        StringBuilder sb = new StringBuilder(atomName);
        do {
            sb.append(' ');
        } while (sb.length() < 3);
        return sb.append(residueName).append(' ').append(seqNo).toString();
    }

    /**
     * A polymer chain: atoms grouped into residues (in the order added), with bonds.
     */
    public static class Polymer {

        private final String name;
        private final List<PolymerAtom> atoms = new ArrayList<>();
        private final List<Residue> residues = new ArrayList<>();
        private final List<int[]> bonds = new ArrayList<>();
        /** Neighbour lists, built on demand; null after any change. */
        private int[][] neighbours;

        /**
         * @param name the chain name, e.g. "A"
         */
        public Polymer(String name) {
            this.name = name;
        }

        /** Returns the chain name. */
        public String getName() {
            return name;
        }

        /** Returns the number of atoms, hydrogens included. */
        public int getAtomCount() {
            return atoms.size();
        }

        /**
         * Appends an atom. Consecutive atoms with the same residue name and number form one
         * residue.
         *
         * @param atomName PDB atom name, e.g. "CA"
         * @param atno atomic number
         * @param charge formal charge
         * @param bFactor temperature factor
         * @param residueName residue name, e.g. "ALA"
         * @param seqNo residue sequence number
         * @return the index of the new atom in this chain
         */
        public int addAtom(String atomName, int atno, int charge, double x, double y, double z,
                float bFactor, String residueName, int seqNo) {
            // Only the last residue is compared. A sequence number that comes back after another
            // residue starts a new Residue object, and Protein.AtomIterator.sameResidue then
            // treats the two as different.
            Residue last = residues.isEmpty() ? null : residues.get(residues.size() - 1);
            if (last == null || last.seqNo != seqNo || !last.name.equals(residueName)) {
                last = new Residue(residueName, seqNo);
                residues.add(last);
            }
            atoms.add(new PolymerAtom(atomName, atno, charge, x, y, z, bFactor, last));
            // Drops the neighbour cache so getNeighbours rebuilds it with the new atom.
            neighbours = null;
            return atoms.size() - 1;
        }

        /** Adds a bond of the given type (1 single, 2 double, 3 triple, 4 aromatic). */
        public void addBond(int atom1, int atom2, int type) {
            // Atom indexes are not checked here; an out-of-range index fails later, when bonds are
            // iterated, copied or the neighbour cache is built.
            bonds.add(new int[] {atom1, atom2, type});
            // The neighbour lists must be rebuilt to include the new bond.
            neighbours = null;
        }

        /** Returns an iterator over the atoms, with or without the hydrogens. */
        public AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens) {
            // Hydrogens are recognised by atomic number 1.
            return createAtomIterator(select(a -> enumerateHydrogens || a.atno != 1));
        }

        /**
         * Returns an iterator over the atoms (hydrogens included) of the residues whose sequence
         * number lies between the two given ones, inclusive.
         */
        public AtomIteratorInterface getAtomIterator(int fromSeqNo, int toSeqNo) {
            // Both ends are inclusive; if fromSeqNo exceeds toSeqNo the iterator is empty. Atoms
            // keep chain order even when sequence numbers are not ascending.
            return createAtomIterator(
                    select(a -> a.residue.seqNo >= fromSeqNo && a.residue.seqNo <= toSeqNo));
        }

        /** Returns an iterator over the bonds, with or without the bonds of hydrogens. */
        public BondIteratorInterface getBondIterator(boolean enumerateHydrogens) {
            // Sized for all bonds and trimmed to the k kept; a bond is dropped when either end is
            // a hydrogen.
            int[] idx = new int[bonds.size()];
            int k = 0;
            for (int i = 0; i < bonds.size(); i++) {
                int[] b = bonds.get(i);
                if (enumerateHydrogens || (atoms.get(b[0]).atno != 1 && atoms.get(b[1]).atno != 1)) {
                    idx[k++] = i;
                }
            }
            return createBondIterator(Arrays.copyOf(idx, k), enumerateHydrogens);
        }

        /** Returns the per-atom properties of this chain. */
        public AtomPropertyInterface getAtomProperty() {
            return new PolymerAtomProperty(this);
        }

        /** Adds the atoms and bonds of this chain to a molecule. */
        public void addToMolecule(Molecule mol) {
            // Maps each chain index to its new MolAtom so the bonds below can refer to them.
            // Names, residues and temperature factors are not carried over.
            MolAtom[] added = new MolAtom[atoms.size()];
            for (int i = 0; i < added.length; i++) {
                PolymerAtom a = atoms.get(i);
                added[i] = new MolAtom(a.atno, a.x, a.y, a.z);
                added[i].setCharge(a.charge);
                mol.add(added[i]);
            }
            for (int[] b : bonds) {
                mol.add(new MolBond(added[b[0]], added[b[1]], b[2]));
            }
        }

        /** Returns the secondary structure type of an atom; plain chains are coils. */
        protected int getSecondaryStructureType(int atom) {
            // Protein overrides this from its helix, sheet and turn records.
            return COIL;
        }

        /** Creates the atom iterator of this kind of chain over the given atoms. */
        protected AtomIterator createAtomIterator(int[] atomIndexes) {
            // Factory hook: getAtomIterator and getBondIterator call these, so subclasses can
            // return their own iterator types.
            return new AtomIterator(this, atomIndexes);
        }

        /** Creates the bond iterator of this kind of chain over the given bonds. */
        protected BondIterator createBondIterator(int[] bondIndexes, boolean enumerateHydrogens) {
            return new BondIterator(this, bondIndexes, enumerateHydrogens);
        }

        /** Returns the indexes of the atoms matching the filter. */
        int[] select(java.util.function.Predicate<PolymerAtom> filter) {
            // Indexes come out ascending; the array is sized for all atoms and trimmed to the
            // matches.
            int[] idx = new int[atoms.size()];
            int k = 0;
            for (int i = 0; i < atoms.size(); i++) {
                if (filter.test(atoms.get(i))) {
                    idx[k++] = i;
                }
            }
            return Arrays.copyOf(idx, k);
        }

        PolymerAtom atom(int i) {
            return atoms.get(i);
        }

        int[] bond(int i) {
            return bonds.get(i);
        }

        String getResidueAtomLabel(int i) {
            PolymerAtom a = atoms.get(i);
            return atomLabel(a.name, a.residue.name, a.residue.seqNo);
        }

        int[] getNeighbours(int atom) {
            if (neighbours == null) {
                // Built in two passes over the bonds: count each atom's degree, allocate exact
                // arrays, then reuse count as a fill cursor. Example: bonds 0-1 and 1-2 give
                // counts 1, 2, 1 and nb[1] = {0, 2}.
                int[] count = new int[atoms.size()];
                for (int[] b : bonds) {
                    count[b[0]]++;
                    count[b[1]]++;
                }
                int[][] nb = new int[atoms.size()][];
                for (int i = 0; i < nb.length; i++) {
                    nb[i] = new int[count[i]];
                    // Reset so count[i] now tracks the next free slot in nb[i].
                    count[i] = 0;
                }
                for (int[] b : bonds) {
                    nb[b[0]][count[b[0]]++] = b[1];
                    nb[b[1]][count[b[1]]++] = b[0];
                }
                neighbours = nb;
            }
            return neighbours[atom];
        }

        /**
         * Atom iterator of a chain; also gives the residue of the current atom.
         */
        public static class AtomIterator implements AtomIteratorInterface {

            final Polymer polymer;
            private final int[] indexes;
            private int pos;

            AtomIterator(Polymer polymer, int[] indexes) {
                this.polymer = polymer;
                this.indexes = indexes;
            }

            @Override
            public void reset() {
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
                // Throws ArrayIndexOutOfBoundsException once hasNext() is false.
                return indexes[pos];
            }

            @Override
            public int getCount() {
                return indexes.length;
            }

            @Override
            public int getMaxIndex() {
                // Starts at 0, so an empty iterator also returns 0.
                int max = 0;
                for (int i : indexes) {
                    max = Math.max(max, i);
                }
                return max;
            }

            @Override
            public double getX() {
                return polymer.atom(current()).x;
            }

            @Override
            public double getY() {
                return polymer.atom(current()).y;
            }

            @Override
            public double getZ() {
                return polymer.atom(current()).z;
            }

            @Override
            public int getAtomType() {
                return polymer.atom(current()).atno;
            }

            @Override
            public int getSecondaryStructureType() {
                return polymer.getSecondaryStructureType(current());
            }

            @Override
            public String getResidueAtomLabel() {
                return polymer.getResidueAtomLabel(current());
            }

            /** Returns the residue type id of the current atom. */
            public int getResidueType() {
                return polymer.atom(current()).residue.typeId;
            }

            /** Returns the residue sequence number of the current atom. */
            public int getSeqNo() {
                return polymer.atom(current()).residue.seqNo;
            }
        }

        /**
         * Bond iterator of a chain; also gives the residue data of the bond ends.
         */
        public static class BondIterator implements BondIteratorInterface {

            final Polymer polymer;
            private final int[] indexes;
            private final boolean enumerateHydrogens;
            private int pos;

            BondIterator(Polymer polymer, int[] indexes, boolean enumerateHydrogens) {
                this.polymer = polymer;
                this.indexes = indexes;
                this.enumerateHydrogens = enumerateHydrogens;
            }

            @Override
            public void reset() {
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
            public int getCount() {
                return indexes.length;
            }

            @Override
            public int getAtomIndex(int which) {
                // End 1 is the first atom of the bond; any other value, 0 included, gives the
                // second.
                return polymer.bond(indexes[pos])[which == 1 ? 0 : 1];
            }

            @Override
            public int getAtomType(int which) {
                return polymer.atom(getAtomIndex(which)).atno;
            }

            /** Returns the atom for end 1 or 2, or the plane reference atom for 0 (or null). */
            private PolymerAtom end(int which) {
                // Ends 1 and 2 are the bond atoms. For 0, the first neighbour of end 1 other than
                // end 2 is taken, else the first of end 2 other than end 1; hydrogens count only
                // when enumerated. A bond whose ends have no other neighbours gives null.
                if (which != 0) {
                    return polymer.atom(getAtomIndex(which));
                }
                int a1 = getAtomIndex(1);
                int a2 = getAtomIndex(2);
                for (int[] pair : new int[][] {{a1, a2}, {a2, a1}}) {
                    for (int n : polymer.getNeighbours(pair[0])) {
                        if (n != pair[1] && (enumerateHydrogens || polymer.atom(n).atno != 1)) {
                            return polymer.atom(n);
                        }
                    }
                }
                return null;
            }

            @Override
            public float getX(int which) {
                PolymerAtom a = end(which);
                // NaN marks a missing reference atom for end 0.
                return a == null ? Float.NaN : (float) a.x;
            }

            @Override
            public float getY(int which) {
                PolymerAtom a = end(which);
                return a == null ? Float.NaN : (float) a.y;
            }

            @Override
            public float getZ(int which) {
                PolymerAtom a = end(which);
                return a == null ? Float.NaN : (float) a.z;
            }

            @Override
            public int getBondType() {
                return polymer.bond(indexes[pos])[2];
            }

            @Override
            public int getResidueType(int which) {
                return polymer.atom(getAtomIndex(which)).residue.typeId;
            }

            @Override
            public int getSecondaryStructureType(int which) {
                return polymer.getSecondaryStructureType(getAtomIndex(which));
            }
        }
    }

    /**
     * A protein chain, with the helix, sheet and turn records that cover its residues.
     */
    public static class Protein extends Polymer {

        private final List<int[]> helices = new ArrayList<>();
        private final List<int[]> sheets = new ArrayList<>();
        private final List<int[]> turns = new ArrayList<>();

        public Protein(String name) {
            super(name);
        }

        /** Records a helix over the residues from startSeqNo to endSeqNo, inclusive. */
        public void addHelix(int startSeqNo, int endSeqNo) {
            helices.add(new int[] {startSeqNo, endSeqNo});
        }

        /** Records a sheet strand over the residues from startSeqNo to endSeqNo, inclusive. */
        public void addSheet(int startSeqNo, int endSeqNo) {
            sheets.add(new int[] {startSeqNo, endSeqNo});
        }

        /** Records a turn over the residues from startSeqNo to endSeqNo, inclusive. */
        public void addTurn(int startSeqNo, int endSeqNo) {
            turns.add(new int[] {startSeqNo, endSeqNo});
        }

        public HelixIterator getHelixIterator() {
            // Each call returns a new iterator positioned at the first record.
            return new HelixIterator(helices);
        }

        public SheetIterator getSheetIterator() {
            return new SheetIterator(sheets);
        }

        public TurnIterator getTurnIterator() {
            return new TurnIterator(turns);
        }

        /** Returns an iterator over the alpha carbons ("CA" atoms), one per residue. */
        public AtomIterator getCAlphaAtomIterator() {
            // Names are matched exactly, so a padded or lower-case "CA" is not found. Uses the
            // protein AtomIterator directly, so the result offers sameResidue.
            return new AtomIterator(this, select(a -> a.name.equals("CA")));
        }

        @Override
        protected int getSecondaryStructureType(int atom) {
            int seqNo = atom(atom).residue.seqNo;
            // Helix wins over sheet, and sheet over turn, where records overlap.
            if (covers(helices, seqNo)) {
                return HELIX;
            } else if (covers(sheets, seqNo)) {
                return SHEET;
            } else if (covers(turns, seqNo)) {
                return TURN;
            }
            return COIL;
        }

        @Override
        protected AtomIterator createAtomIterator(int[] atomIndexes) {
            // Returns the protein iterator types so callers can downcast to reach sameResidue.
            return new AtomIterator(this, atomIndexes);
        }

        @Override
        protected BondIterator createBondIterator(int[] bondIndexes, boolean enumerateHydrogens) {
            return new BondIterator(this, bondIndexes, enumerateHydrogens);
        }

        private static boolean covers(List<int[]> ranges, int seqNo) {
            for (int[] r : ranges) {
                // Both ends are inclusive; a record whose start is after its end never matches.
                if (seqNo >= r[0] && seqNo <= r[1]) {
                    return true;
                }
            }
            return false;
        }

        /** Atom iterator of a protein chain. */
        public static class AtomIterator extends Polymer.AtomIterator {

            AtomIterator(Protein protein, int[] indexes) {
                super(protein, indexes);
            }

            /** Tells whether two atoms of the chain belong to the same residue. */
            public boolean sameResidue(int atom1, int atom2) {
                // Compares Residue objects, not sequence numbers, so only atoms added as one
                // consecutive run count as the same residue.
                return polymer.atom(atom1).residue == polymer.atom(atom2).residue;
            }
        }

        /** Bond iterator of a protein chain. */
        public static class BondIterator extends Polymer.BondIterator {

            BondIterator(Protein protein, int[] indexes, boolean enumerateHydrogens) {
                super(protein, indexes, enumerateHydrogens);
            }
        }

        /**
         * Iterates over secondary structure records, giving the first and last residue sequence
         * number of each.
         */
        public abstract static class SegmentIterator {

            private final List<int[]> segments;
            private int pos;

            SegmentIterator(List<int[]> segments) {
                // Keeps the protein's list itself, so records added later show up in a running
                // iterator and in getCount.
                this.segments = segments;
            }

            public void reset() {
                pos = 0;
            }

            public boolean hasNext() {
                return pos < segments.size();
            }

            public void next() {
                pos++;
            }

            public int getCount() {
                return segments.size();
            }

            /** Returns the sequence number of the first residue of the current record. */
            public int getStartSeqNo() {
                // Valid only while hasNext() is true.
                return segments.get(pos)[0];
            }

            /** Returns the sequence number of the last residue of the current record. */
            public int getEndSeqNo() {
                return segments.get(pos)[1];
            }
        }

        /** Iterator over the helices. */
        public static class HelixIterator extends SegmentIterator {
            HelixIterator(List<int[]> segments) {
                super(segments);
            }
        }

        /** Iterator over the sheet strands. */
        public static class SheetIterator extends SegmentIterator {
            SheetIterator(List<int[]> segments) {
                super(segments);
            }
        }

        /** Iterator over the turns. */
        public static class TurnIterator extends SegmentIterator {
            TurnIterator(List<int[]> segments) {
                super(segments);
            }
        }
    }

    /**
     * A nucleic acid chain (DNA or RNA).
     */
    public static class NucleicAcid extends Polymer {

        public NucleicAcid(String name) {
            super(name);
        }

        /** Returns an iterator over the backbone phosphorus ("P") atoms, one per nucleotide. */
        public AtomIteratorInterface getBackboneAtomIterator() {
            // Phosphorus atoms are chosen by the exact name "P".
            return createAtomIterator(select(a -> a.name.equals("P")));
        }
    }

    /**
     * A hetero component: a ligand, the water molecules or an ion, held as a {@link Molecule}
     * whose atoms also carry their PDB names and temperature factors.
     */
    public static class HeteroComponent {

        /** Kind of a ligand (any hetero group that is neither water nor a single ion). */
        public static final int LIGAND = 0;
        /** Kind of the water molecules. */
        public static final int WATER = 1;
        /** Kind of a single-atom ion. */
        public static final int ION = 2;

        private final String name;
        private final int kind;
        private final Molecule mol = new Molecule();
        private final List<String> labels = new ArrayList<>();
        private final List<Float> bFactors = new ArrayList<>();

        /**
         * @param name the residue name, e.g. "HEM" or "HOH"
         * @param kind {@link #LIGAND}, {@link #WATER} or {@link #ION}
         */
        public HeteroComponent(String name, int kind) {
            this.name = name;
            this.kind = kind;
        }

        /**
         * Appends an atom.
         *
         * @return its index in {@link #getMolecule()}
         */
        public int addAtom(String atomName, int atno, int charge, double x, double y, double z,
                float bFactor, int seqNo) {
            // labels and bFactors are indexed like the atoms of mol; adding atoms to the molecule
            // any other way leaves them out of step.
            MolAtom a = new MolAtom(atno, x, y, z);
            a.setCharge(charge);
            mol.add(a);
            labels.add(atomLabel(atomName, name, seqNo));
            bFactors.add(bFactor);
            return mol.getAtomCount() - 1;
        }

        /** Adds a bond of the given type between two atoms of the component. */
        public void addBond(int atom1, int atom2, int type) {
            // The indexes are those returned by addAtom.
            mol.add(new MolBond(mol.getAtom(atom1), mol.getAtom(atom2), type));
        }

        /** Returns the residue name. */
        public String getName() {
            return name;
        }

        /** Returns the molecule holding the atoms and bonds. */
        public Molecule getMolecule() {
            return mol;
        }

        /** Returns the label of an atom: its PDB name, the residue name and number. */
        public String getAtomLabel(int i) {
            return labels.get(i);
        }

        public boolean isLigand() {
            return kind == LIGAND;
        }

        public boolean isWater() {
            return kind == WATER;
        }

        public boolean isIon() {
            return kind == ION;
        }

        /** Returns a new iterator over the atoms, with or without the hydrogens. */
        public AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens) {
            MoleculeIterators.MoleculeAtomIterator it =
                    new MoleculeIterators().getMoleculeAtomIterator();
            it.setMolecule(mol, enumerateHydrogens);
            return it;
        }

        /** Returns a new iterator over the bonds, with or without the bonds of hydrogens. */
        public BondIteratorInterface getBondIterator(boolean enumerateHydrogens) {
            MoleculeIterators.MoleculeBondIterator it =
                    new MoleculeIterators().getMoleculeBondIterator();
            it.setMolecule(mol, enumerateHydrogens);
            return it;
        }

        /** Returns the per-atom properties of the component. */
        public AtomPropertyInterface getAtomProperty() {
            return new HeteroAtomProperty(this);
        }
    }

    /** One atom of a polymer chain. */
    static final class PolymerAtom {
        final String name;
        final int atno;
        final int charge;
        final double x;
        final double y;
        final double z;
        final float bFactor;
        final Residue residue;

        PolymerAtom(String name, int atno, int charge, double x, double y, double z, float bFactor,
                Residue residue) {
            this.name = name;
            this.atno = atno;
            this.charge = charge;
            this.x = x;
            this.y = y;
            this.z = z;
            this.bFactor = bFactor;
            this.residue = residue;
        }
    }

    /** A residue of a polymer chain. */
    static final class Residue {
        final String name;
        final int seqNo;
        final int typeId;

        Residue(String name, int seqNo) {
            this.name = name;
            this.seqNo = seqNo;
            this.typeId = getResidueTypeId(name);
        }
    }

    /** Atom properties of a polymer chain. */
    private static final class PolymerAtomProperty implements AtomPropertyInterface {

        private Polymer polymer;

        PolymerAtomProperty(Polymer polymer) {
            this.polymer = polymer;
        }

        /** Switches to another chain; {@code mol} must be a {@link Polymer}. */
        @Override
        public void setMolecule(Object mol) {
            // Any other object makes this cast throw ClassCastException.
            polymer = (Polymer) mol;
        }

        @Override
        public int getType(int idx) {
            return polymer.atom(idx).atno;
        }

        @Override
        public String getLabel(int idx) {
            return polymer.getResidueAtomLabel(idx);
        }

        @Override
        public float getCharge(int idx) {
            return polymer.atom(idx).charge;
        }

        @Override
        public float getBFactor(int idx) {
            return polymer.atom(idx).bFactor;
        }

        /** Polymer chains carry no partial charges; the formal charge is given. */
        @Override
        public float getPartialAtomCharge(int idx) {
            return polymer.atom(idx).charge;
        }

        @Override
        public int getResidueTypeId(int idx) {
            return polymer.atom(idx).residue.typeId;
        }

        @Override
        public int getSecondaryStructureType(int idx) {
            return polymer.getSecondaryStructureType(idx);
        }

        @Override
        public float getX(int idx) {
            return (float) polymer.atom(idx).x;
        }

        @Override
        public float getY(int idx) {
            return (float) polymer.atom(idx).y;
        }

        @Override
        public float getZ(int idx) {
            return (float) polymer.atom(idx).z;
        }
    }

    /** Atom properties of a hetero component. */
    private static final class HeteroAtomProperty implements AtomPropertyInterface {

        private HeteroComponent hc;

        HeteroAtomProperty(HeteroComponent hc) {
            this.hc = hc;
        }

        /** Switches to another component; {@code mol} must be a {@link HeteroComponent}. */
        @Override
        public void setMolecule(Object mol) {
            // Any other object makes this cast throw ClassCastException.
            hc = (HeteroComponent) mol;
        }

        @Override
        public int getType(int idx) {
            return hc.mol.getAtom(idx).getAtno();
        }

        @Override
        public String getLabel(int idx) {
            return hc.getAtomLabel(idx);
        }

        @Override
        public float getCharge(int idx) {
            return hc.mol.getAtom(idx).getCharge();
        }

        @Override
        public float getBFactor(int idx) {
            // Indexed like the atoms of the molecule; see HeteroComponent.addAtom.
            return hc.bFactors.get(idx);
        }

        /** Hetero components carry no partial charges; the formal charge is given. */
        @Override
        public float getPartialAtomCharge(int idx) {
            return getCharge(idx);
        }

        @Override
        public int getResidueTypeId(int idx) {
            // Every atom gets the id of the component name. Names such as "HEM" or "HOH" are not
            // in the table and give 28.
            return MacroMolecule.getResidueTypeId(hc.name);
        }

        @Override
        public int getSecondaryStructureType(int idx) {
            // Hetero atoms are never covered by secondary structure records.
            return COIL;
        }

        @Override
        public float getX(int idx) {
            return (float) hc.mol.getAtom(idx).getX();
        }

        @Override
        public float getY(int idx) {
            return (float) hc.mol.getAtom(idx).getY();
        }

        @Override
        public float getZ(int idx) {
            return (float) hc.mol.getAtom(idx).getZ();
        }
    }
}
