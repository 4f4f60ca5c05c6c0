package beldetia.marvin.io.formats.mdl;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Converts the stereo meaning of the MDL chiral flag into enhanced stereo groups: with the flag
 * (absolute stereo) every stereo center becomes absolute (ABS), without it the stereo centers
 * form one new AND (racemic) or OR (relative) group. Centers already in a group are left alone.
 */
public final class EnhStereoConverter {

    /** Enhanced stereo group types (as {@link MolAtom#getStereoGroupType()}). */
    private static final int ABS = 1;
    /**
     * The default new group is AND.
     */
    private static final int AND = 3;

    private EnhStereoConverter() {
    }

    /**
     * Converts the stereo centers: to ABS if absolute is true, else to a new AND group.
     * @return the number of atoms put into a group
     */
    public static int convert(Molecule mol, boolean absolute) {
        return convert(mol, absolute, AND);
    }

    /**
     * Converts the stereo centers: to ABS if absolute is true, else to a new group of the given
     * type (2 OR, 3 AND).
     * @return the number of atoms put into a group
     */
    public static int convert(Molecule mol, boolean absolute, int type) {
        // a new group, numbered after the existing groups of the type
        int number = 1;
        // With groups 1 and 2 of the type present the new group is 3; with none it is 1.
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            if (a.getStereoGroupType() == type) {
                number = Math.max(number, a.getStereoGroupNumber() + 1);
            }
        }
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            // Without coordinates the parity is kept in the low three atom flag bits; otherwise it
            // is computed from the coordinates. Only the defined parities 1 and 2 are converted.
            int p = mol.getDim() == 0 ? a.getFlags() & 7 : mol.getParity(i);
            // An atom already in any group keeps its group.
            if ((p != 1 && p != 2) || a.getStereoGroupType() != 0) {
                continue;
            }
            a.setStereoGroupType(absolute ? ABS : type);
            // ABS atoms all get number 0; the others share one new number.
            a.setStereoGroupNumber(absolute ? 0 : number);
            ++n;
        }
        return n;
    }
}
