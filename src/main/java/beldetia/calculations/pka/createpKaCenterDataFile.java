package beldetia.calculations.pka;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the ionizable centers of a molecule for the pKa correction library. A center is an
 * ionizable atom; its description ("parameter types") is: the group name of its site rule, its
 * element symbol with its hydrogen count, "ring" or "chain", and "arom" or "aliph".
 * <p>
 * {@link #getCenterIndex(int)} also selects the center: {@link #mainDirIndex} and
 * {@link #pKaType} then describe that center's direction.
 */
public class createpKaCenterDataFile {

    /** Direction of the selected center: {@link PKaTrainingResult#ACIDIC_DIRECTION} or BASIC_DIRECTION. */
    public int mainDirIndex;
    /** Type of the selected center: {@link Ionizer#ACIDIC} or {@link Ionizer#BASIC}. */
    public int pKaType;

    private Molecule mol;
    private int[] atoms = new int[0];
    private final List<int[]> centers = new ArrayList<>();
    private final List<String[]> params = new ArrayList<>();

    public void setMolecule(Molecule m) {
        mol = m;
    }

    /** Sets the ionizable atoms: the first count entries of atoms. */
    public void setIonizableAtoms(int count, int[] atoms) {
        // Copied, so later changes to the caller's array have no effect. A count larger than the
        // array is clamped to its length.
        this.atoms = java.util.Arrays.copyOf(atoms, Math.min(count, atoms.length));
    }

    /** Builds the center descriptions of the ionizable atoms that match a site rule. */
    public void calcpKaCenterDataFile() {
        centers.clear();
        params.clear();
        IntrinsicIonization ii = new IntrinsicIonization();
        // The ionization works on a clone whose atom indices match mol.
        ii.setMolecule(mol.cloneMolecule());
        for (int i = 0; i < atoms.length; i++) {
            int atom = atoms[i];
            // Acidic wins when an atom has both values, as in ProtonationStates, so training and
            // correction describe an atom in the same direction.
            int kind = !Double.isNaN(ii.getAcidicpKa(atom)) ? IntrinsicIonization.ACID
                    : !Double.isNaN(ii.getBasicpKa(atom)) ? IntrinsicIonization.BASE : 0;
            if (kind == 0) {
                continue;
            }
            // {position among the ionizable atoms, atom index, kind}.
            centers.add(new int[] {i, atom, kind});
            params.add(describe(ii, atom, kind));
        }
    }

    String[] describe(IntrinsicIonization ii, int atom, int kind) {
        MolAtom a = mol.getAtom(atom);
        // The order matters. The library lookup drops trailing entries first, so the group name
        // must stay first as the most general part. The hydrogen entry counts implicit plus
        // explicit hydrogens, for example "NH2".
        return new String[] {
            ii.getGroupName(atom, kind),
            a.getSymbol() + "H" + (a.getImplicitHcount() + a.getExplicitHcount()),
            ii.isInRing[atom] ? "ring" : "chain",
            a.hasAromaticBond() ? "arom" : "aliph"
        };
    }

    public int getCenterCount() {
        return centers.size();
    }

    /** The center's position among the ionizable atoms; selects the center (see the class comment). */
    public int getCenterIndex(int i) {
        // Has a side effect: sets mainDirIndex and pKaType for this center.
        int[] c = centers.get(i);
        boolean acid = c[2] == IntrinsicIonization.ACID;
        mainDirIndex = acid ? PKaTrainingResult.ACIDIC_DIRECTION : PKaTrainingResult.BASIC_DIRECTION;
        pKaType = acid ? Ionizer.ACIDIC : Ionizer.BASIC;
        return c[0];
    }

    /** The atom index of center i. */
    public int getParameterCenterIndex(int i) {
        return centers.get(i)[1];
    }

    public int getPTypeCount(int i) {
        return params.get(i).length;
    }

    public String getPType(int i, int j) {
        return params.get(i)[j];
    }
}
