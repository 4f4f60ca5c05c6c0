/*
 * Stores a molecule as a flat snapshot for shape alignment: atoms with element, type, charge and
 * 3D coordinates, bonds that hold the same Atom objects, a bit set of the atoms used for the
 * shape, and the coloring scheme. The atom array order is the shared index space for the bit set,
 * the atom-to-index map, the used-index tables and toMolecule. The map and tables are transient,
 * so after deserialization createMap must run before bonds are resolved, while the tables and the
 * coordinate view rebuild lazily.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Immutable class representing a 3D object.
 *
 */
public class ShapeData implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Allowed length ratio, applied in both directions by bondLengthCheck.
     */
    private static final double BOND_LIMIT = 1.2;
    //transient conversion or calculating temporaries
    private transient Map<Atom, Integer> atomMap;
    /**
     * Bit i marks atoms[i] as used; disabled atoms stay in the data but are dropped by
     * getUsedForCalc and the used-index tables.
     */
    final BitSet shapeEnabledAtoms;
    final Atom[] atoms;
    final Bond[] bonds;
    final AlignmentProperties.ColoringScheme coloringScheme;
    /**
     * Unlike the transient caches, these ranges are written by toData; null means none were set.
     */
    private double[] mins;
    private double[] maxs;
    /**
     * Lazy caches that are not serialized, so each is rebuilt on its first call after
     * deserialization.
     */
    private transient int[] usi;
    private transient int[] sui;
    private transient double[][] crd;

    static class Atom implements Serializable {

        private static final long serialVersionUID = 1L;
        private final int atomType;
        private final int atomicNumber;
        private final int charge;
        private final double[] crd;

        Atom(int atomicNumber, int atomType, double[] crd, int charge) {
            this.atomType = atomType;
            this.atomicNumber = atomicNumber;
            this.crd = crd;
            this.charge = charge;
        }

        Atom(Atom atom) {
            this(atom.atomicNumber, atom.atomType, atom.crd.clone(), atom.charge);
        }

        public int getAtomicNumber() {
            return atomicNumber;
        }

        public int getAtomType() {
            return atomType;
        }

        /**
         * Returns the stored array itself, so writes through it change this atom.
         */
        public double[] getCrd() {
            return crd;
        }

        public int getCharge() {
            return charge;
        }
    }

    /**
     * Endpoints are turned back into indices through atomMap, which compares by identity, so they
     * must be the instances held in the atoms array.
     */
    static class Bond implements Serializable {

        private static final long serialVersionUID = 1L;
        private final BondType bondType;
        private final Atom atom1, atom2;

        public Bond(BondType bondType, Atom atom1, Atom atom2) {
            this.bondType = bondType;
            this.atom1 = atom1;
            this.atom2 = atom2;
        }

        public BondType getBondType() {
            return bondType;
        }

        public Atom getAtom1() {
            return atom1;
        }

        public Atom getAtom2() {
            return atom2;
        }

        public double length() {
            return MolGeom.getLength(atom1.getCrd(), atom2.getCrd());
        }
    }

    enum BondType implements Serializable {

        SINGLE(1),
        DOUBLE(2),
        TRIPLE(3),
        AROMATIC(4);
        private final int bondType;

        BondType(int bondType) {
            this.bondType = bondType;
        }

        public int getBondType() {
            return bondType;
        }
    }

    /**
     * The arrays and bit set are kept as given; the map is built here so bonds resolve at once.
     */
    ShapeData(Atom[] atoms, Bond[] bonds, BitSet shapeEnabledAtoms, AlignmentProperties.ColoringScheme coloringScheme) {
        this.atoms = atoms;
        this.bonds = bonds;
        this.shapeEnabledAtoms = shapeEnabledAtoms;
        this.coloringScheme = coloringScheme;
        createMap();
    }

    /**
     * Linear search by integer code, e.g. 2 gives DOUBLE; any code outside 1 to 4 throws
     * IllegalArgumentException.
     */
    static BondType bondTypeOf(int bondType) {
        final BondType[] values = BondType.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].getBondType() == bondType) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("Illegal bond type: " + bondType);
    }

    /**
     * Atom does not override equals or hashCode, so the immutable copy keeps the identity lookup
     * of the IdentityHashMap. Rerun after deserialization, since atomMap is transient.
     */
    void createMap() {
        Map<Atom, Integer> map = new IdentityHashMap<Atom, Integer>();
        for (int i = 0; i < atoms.length; i++) {
            map.put(atoms[i], i);
        }
        atomMap = ImmutableMap.copyOf(map);
    }

    /**
     * Atoms are added in array order so molecule index i matches atoms[i], which lets bonds find
     * their endpoints through atomMap.
     */
    public Molecule toMolecule() {
        Molecule ret = new Molecule();
        for (int i = 0; i < atoms.length; i++) {
            final Atom ai = atoms[i];
            final MolAtom a = new MolAtom(ai.getAtomicNumber());
            final double[] c = ai.getCrd();
            a.setXYZ(c[0], c[1], c[2]);
            a.setCharge(ai.getCharge());
            ret.add(a);
        }
        for (int i = 0; i < bonds.length; i++) {
            final Bond bi = bonds[i];
            final MolAtom a1 = ret.getAtom(atomMap.get(bi.getAtom1()));
            final MolAtom a2 = ret.getAtom(atomMap.get(bi.getAtom2()));
            final MolBond b = new MolBond(a1, a2, bi.getBondType().getBondType());
            ret.add(b);
        }
        ret.setDim(3);
        return ret;
    }

    Molecule getUsedForCalc() {
        final Molecule ret = toMolecule();
        final int atomCount = atoms.length;
        // Removing from the highest index down keeps the indices of atoms still to be checked
        // unchanged.
        for (int i = atomCount - 1; i >= 0; i--) {
            if (!shapeEnabledAtoms.get(i)) {
                ret.removeAtom(i);
            }
        }
        return ret;
    }

    /**
     * Enabled bits {0, 2, 3} give [0, 2, 3]; the loop stops once cardinality entries are filled.
     */
    int[] getUsedStandardizedIndex() {
        if (usi == null) {
            usi = new int[shapeEnabledAtoms.cardinality()];
            for (int i = 0, c = 0; c < usi.length; i++) {
                if (shapeEnabledAtoms.get(i)) {
                    usi[c++] = i;
                }
            }
        }
        return usi;
    }

    /**
     * Disabled atoms map to -1; with five atoms and bits {0, 2, 3} the table is [0, -1, 1, 2, -1].
     */
    int[] getStandardizedUsedIndex() {
        if (sui == null) {
            sui = new int[atoms.length];
            Arrays.fill(sui, -1);
            final int[] usi = getUsedStandardizedIndex();
            for (int i = 0; i < usi.length; i++) {
                sui[usi[i]] = i;
            }
        }
        return sui;
    }

    double[][] getCoordinates() {
        if (crd == null) {
            crd = new double[atoms.length][];
            for (int i = 0; i < atoms.length; i++) {
                // Rows are the atoms' own arrays, not copies.
                crd[i] = atoms[i].crd;
            }
        }
        return crd;
    }

    int getAtomicNumber(int atomIndex) {
        return atoms[atomIndex].getAtomicNumber();
    }

    int getAtomType(int atomIndex) {
        return atoms[atomIndex].getAtomType();
    }

    int getAtomCount() {
        return atoms.length;
    }

    public AlignmentProperties.ColoringScheme getColoringScheme() {
        return coloringScheme;
    }

    double[] getCoordinate(int i) {
        return atoms[i].getCrd();
    }

    boolean isEnabled(int i) {
        return shapeEnabledAtoms.get(i);
    }

    /**
     * The given rows are indexed like atoms; throws on the first bond whose length differs from
     * its stored length by more than the ratio. A stored length of 1.5 passes any length from 1.25
     * to 1.8.
     */
    void bondLengthCheck(double[][] crd) throws AlignmentException {
        for (int i = 0; i < bonds.length; i++) {
            final int index1 = atomMap.get(bonds[i].getAtom1());
            final int index2 = atomMap.get(bonds[i].getAtom2());
            final double actualLength = MolGeom.getLength(crd[index1], crd[index2]);
            final double origLength = bonds[i].length();
            if (actualLength * BOND_LIMIT < origLength
                    || actualLength > origLength * BOND_LIMIT) {
                throw new AlignmentException("Bond length mismatch between: "
                        + index1 + " " + index2
                        + " Expected: " + origLength + " Found: " + actualLength);
            }
        }
    }

    /**
     * Closing the object stream flushes it before the bytes are taken;
     * ShapeDataFactory.create(byte[]) reads the result back.
     */
    public byte[] toData() throws IOException {
        ByteArrayOutputStream bos = null;
        ObjectOutput out = null;
        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(this);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return bos.toByteArray();
    }

    void setDistanceData(double[] mins, double[] maxs) {
        this.mins = mins;
        this.maxs = maxs;
    }

    public double[] getMins() {
        return mins;
    }

    public double[] getMaxs() {
        return maxs;
    }

    public boolean hasDistanceRanges() {
        return mins != null;
    }

    /**
     * Bonds are rebuilt on the new atoms by taking each old endpoint's index from the source's
     * atomMap; the bit set, coordinates and any distance ranges are cloned.
     */
    public static ShapeData copyOf(ShapeData shapeData) {
        Atom[] atoms = new Atom[shapeData.atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = new Atom(shapeData.atoms[i]);
        }
        Bond[] bonds = new Bond[shapeData.bonds.length];
        for (int i = 0; i < bonds.length; i++) {
            final Bond b = shapeData.bonds[i];
            final Atom a1 = atoms[shapeData.atomMap.get(b.getAtom1())];
            final Atom a2 = atoms[shapeData.atomMap.get(b.getAtom2())];
            bonds[i] = new Bond(b.getBondType(), a1, a2);
        }
        ShapeData ret = new ShapeData(atoms, bonds, (BitSet) shapeData.shapeEnabledAtoms.clone(), shapeData.coloringScheme);
        if (shapeData.hasDistanceRanges()) {
            ret.setDistanceData(shapeData.getMins().clone(), shapeData.getMaxs().clone());
        }
        return ret;
    }
}
