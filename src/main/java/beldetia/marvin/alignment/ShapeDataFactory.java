/*
 * Builds ShapeData from a Molecule under one of four coloring schemes. Each scheme chooses
 * per-atom type codes and which atoms are enabled, and all of them end in create(Molecule, int[],
 * BitSet, ColoringScheme), which converts the atoms and bonds. The class also restores ShapeData
 * from the bytes written by ShapeData.toData.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Factory class for creating immutable ShapeData objects.
 */
public class ShapeDataFactory {

    /**
     * Any scheme without a case throws AssertionError.
     */
    public static ShapeData create(Molecule m, AlignmentProperties.ColoringScheme coloring, boolean useAllAtoms) {
        switch (coloring) {
            case SAME:
                return createSimpleShape(m, useAllAtoms);
            case ATOM_TYPES:
                return createAtomicTypedShape(m, useAllAtoms);
            case EXTENDED_ATOMTYPES:
                return createDreidingTypedShape(m, useAllAtoms);
            case PHARMACOPHORE:
                return createPharmacophoreTypedShape(m, useAllAtoms);
            default:
                throw new AssertionError("Unknown atomtyping: " + coloring);
        }
    }

    /**
     * Enables each atom whose atomic number is neither 1 nor 130; the other atoms get an explicit
     * false bit.
     */
    private static BitSet setTrueExceptLPandH(final Molecule original) {
        final BitSet ret = new BitSet();
        for (int i = 0; i < original.getAtomCount(); i++) {
            final int atNo = original.getAtom(i).getAtno();
            ret.set(i, atNo != 1 && atNo != 130);
        }
        return ret;
    }

    private static BitSet setAllTrue(final int length) {
        final BitSet ret = new BitSet();
        for (int i = 0; i < length; i++) {
            ret.set(i, true);
        }
        return ret;
    }

    static ShapeData createSimpleShape(Molecule mol, boolean all) {
        final BitSet enabled = all ? setAllTrue(mol.getAtomCount()) : setTrueExceptLPandH(mol);
        // The type array is left at zero, so every atom shares type 0 under the SAME scheme.
        return create(mol, new int[mol.getAtomCount()], enabled, AlignmentProperties.ColoringScheme.SAME);
    }

    static ShapeData createAtomicTypedShape(Molecule mol, boolean all) {
        int[] atomTypes = new int[mol.getAtomCount()];
        for (int i = 0; i < atomTypes.length; i++) {
            // The type is the atomic number itself.
            atomTypes[i] = mol.getAtom(i).getAtno();
        }
        final BitSet enabled = all ? setAllTrue(mol.getAtomCount()) : setTrueExceptLPandH(mol);
        return create(mol, atomTypes, enabled, AlignmentProperties.ColoringScheme.ATOM_TYPES);
    }

    static ShapeData createPharmacophoreTypedShape(final Molecule mol, boolean all) {
        final Pharmacophore3DGenerator ph = new Pharmacophore3DGenerator(mol);
        final BitSet enabled = all ? setAllTrue(mol.getAtomCount()) : setTrueExceptLPandH(mol);
        // Atoms flagged by the pharmacophore generator are enabled even when the hydrogen filter
        // would skip them.
        enabled.or(ph.getAtomLabels());
        final Pharmacophore3D ph3d = ph.getPharma();
        // The shape is built from the generated pharmacophore molecule and its colors, not from
        // mol, so the colors need one entry per pharmacophore atom or create throws.
        return create(ph3d.getPharmacophore(), ph3d.getColors(), enabled, AlignmentProperties.ColoringScheme.PHARMACOPHORE);
    }


    /**
     * Types come from Dreiding typing of an aromatized clone with explicit hydrogens, while the
     * shape is built from the aromatized clone without the added hydrogens, so aromatic bond codes
     * can appear.
     */
    static ShapeData createDreidingTypedShape(final Molecule mol, boolean all) {
        final Molecule aromatized = mol.cloneMolecule();
        aromatized.aromatize(1);
        final Molecule hydrogenized = aromatized.cloneMolecule();
        hydrogenized.valenceCheck();
        Hydrogenize.convertImplicitHToExplicit(hydrogenized);
        // Added hydrogens are appended after the original atoms, which this checks when assertions
        // are on, so indices below mol.getAtomCount() still name the original atoms.
        assertHydrogens(hydrogenized, mol.getAtomCount(), hydrogenized.getAtomCount());
        final Dreiding d = new Dreiding();
        d.setAromatize(false);
        d.calculateAtomTypes(hydrogenized);
        final int[] atomTypes = new int[mol.getAtomCount()];
        Arrays.fill(atomTypes, -1);
        for (int pos = 0; pos < atomTypes.length; pos++) {
            atomTypes[pos] = d.getDreidingAtomTypeID(pos);
            // type 61 is split further by atomic number
            if (atomTypes[pos] == 61) {
                // E.g. type 61 on an atom with atomic number 8 becomes 61 + 8 + 61 = 130, then 131
                // after the increment below; type 5 just becomes 6.
                atomTypes[pos] += mol.getAtom(pos).getAtno() + 61;
            }
            atomTypes[pos]++;
        }
        final BitSet enabled = all ? setAllTrue(mol.getAtomCount()) : setTrueExceptLPandH(mol);
        return create(aromatized, atomTypes, enabled, AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
    }

    static void assertHydrogens(Molecule m, int from, int to) {
        for (int i = from; i < to; i++) {
            final int atno = m.getAtom(i).getAtno();
            assert (atno == 1);
        }
    }

    /**
     * Reads one serialized ShapeData, and a missing class is rethrown as AssertionError. createMap
     * must follow because atomMap is transient and comes back null, and toMolecule,
     * bondLengthCheck and copyOf need it.
     */
    public static ShapeData create(byte[] bytes) throws IOException {
        ObjectInputStream in = null;
        ShapeData ret = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            ret = (ShapeData) in.readObject();
        } catch (ClassNotFoundException c) {
            throw new AssertionError(c);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        ret.createMap();
        return ret;
    }

    public static ShapeData create(Molecule mol, int[] atomTypes, BitSet shapeEnabledAtoms, AlignmentProperties.ColoringScheme coloringScheme) {
        // atomTypes needs one entry per atom, otherwise IllegalArgumentException.
        Preconditions.checkArgument(atomTypes.length == mol.getAtomCount());
        final ShapeData.Atom[] atoms = new ShapeData.Atom[mol.getAtomCount()];
        final int bondCount = mol.getBondCount();
        final ShapeData.Bond[] bonds = new ShapeData.Bond[bondCount];
        for (int i = 0; i < atomTypes.length; i++) {
            final MolAtom a = mol.getAtom(i);
            // Coordinates are copied into a fresh array for each atom.
            atoms[i] = new ShapeData.Atom(a.getAtno(), atomTypes[i], new double[]{a.getX(), a.getY(), a.getZ()}, a.getCharge());
        }
        for (int i = 0; i < bondCount; i++) {
            final MolBond b = mol.getBond(i);
            // Endpoints are mapped back to atom indices so each bond holds the same Atom instances
            // as the atoms array, which ShapeData's identity map depends on; an unknown bond code
            // throws in bondTypeOf.
            final int a1 = mol.indexOf(b.getAtom1());
            final int a2 = mol.indexOf(b.getAtom2());
            final ShapeData.BondType bt = ShapeData.bondTypeOf(b.getType());
            bonds[i] = new ShapeData.Bond(bt, atoms[a1], atoms[a2]);
        }
        return new ShapeData(atoms, bonds, shapeEnabledAtoms, coloringScheme);
    }
}
