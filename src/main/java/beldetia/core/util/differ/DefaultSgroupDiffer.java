package beldetia.core.util.differ;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.Arrays;
import java.util.Objects;

/**
 * Compares S-groups by type, subtype, subscript, superscript and the indexes of their atoms in
 * their molecules (in any order).
 */
public class DefaultSgroupDiffer extends SgroupDiffer {

    @Override
    public boolean isEqual(Sgroup s1, Sgroup s2) {
        return s1.getType() == s2.getType()
                && s1.getSubType() == s2.getSubType()
                && Objects.equals(s1.getSubscript(), s2.getSubscript())
                && Objects.equals(s1.getSuperscript(), s2.getSuperscript())
                && Arrays.equals(atomIndexes(s1), atomIndexes(s2));
    }

    /**
     * The indexes are sorted, so atom order inside the S-group does not matter; {5, 2} equals {2,
     * 5}. Without a parent molecule, every atom maps to -1.
     */
    private static int[] atomIndexes(Sgroup sg) {
        MolAtom[] atoms = sg.getAtomArray();
        int[] idx = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            idx[i] = sg.getParentMolecule() == null ? -1 : sg.getParentMolecule().indexOf(atoms[i]);
        }
        Arrays.sort(idx);
        return idx;
    }
}
