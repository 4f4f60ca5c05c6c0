package com.beldetia.markush.standardizer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.FragmentModelUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to protect parts of a Markush structure when using the {@link MarkushStandardizer}.
 * Parts of the Markush structure marked as protected will not be changed.
 * 
 */
public final class MarkushStandardizerUtils {

    private static final String PROP_PROTECTED = "markush_std_protected";

    private MarkushStandardizerUtils() {
        // no initialization
    }

    /**
     * Mark the given molecule as protected. I.e. if the molecule appears a part of a
     * Markush structure submitted to the {@link MarkushStandardizer}, that part of the
     * Markush structure will not be changed.
     * 
     * @param mol
     *        molecule to protect
     */
    public static void markProtected(Molecule mol) {
        // Any non-null value counts as protected for isProtected; Boolean.TRUE is only a marker.
        mol.setPropertyObject(PROP_PROTECTED, Boolean.TRUE);
    }

    /**
     * Check whether the given molecule is protected. A protected molecule is marked with calling
     * {@link #markProtected(Molecule)}.
     * 
     * @param mol
     *        molecule to check
     * @return whether the given molecule is protected
     */
    public static boolean isProtected(Molecule mol) {
        // Only the presence of the property is tested, not its value.
        return mol.getPropertyObject(PROP_PROTECTED) != null;
    }

    /**
     * Mark the given atom as protected. I.e. if the atom appears a part of a
     * Markush structure submitted to the {@link MarkushStandardizer}, that part of the
     * Markush structure will not be changed.
     * 
     * @param atom
     *        atom to protect
     */
    public static void markProtected(MolAtom atom) {
        atom.putProperty(PROP_PROTECTED, Boolean.TRUE);
    }

    /**
     * Check whether the given atom is protected. A protected atom is marked with calling
     * {@link #markProtected(MolAtom)}.
     * 
     * @param atom
     *        atom to check
     * @return whether the given atom is protected
     */
    public static boolean isProtected(MolAtom atom) {
        return atom.getProperty(PROP_PROTECTED) != null;
    }

    /**
     * Remove all protection protection markers from all molecules and atoms in the given
     * fragment model.
     * 
     * @param fragModel
     *        fragment model to process
     */
    public static void unmark(FragmentModel fragModel) {
        for (Molecule mol : fragModel) {
            // Setting the property to null clears the molecule marker, which makes
            // isProtected(Molecule) false.
            mol.setPropertyObject(PROP_PROTECTED, null);
            for (MolAtom atom : mol.getAtomArray()) {
                atom.removeProperty(PROP_PROTECTED);
            }
        }
    }

    /**
     * Collect R-group ids which correspond to protected atoms in the given fragment model.
     * 
     * @param fragModel
     *        fragment model to process
     * @return list of protected R-group ids
     */
    static List<Integer> collectProtectedRGroupIds(FragmentModel fragModel) {
        List<Integer> protectedIds = new ArrayList<Integer>();
        // The list can contain the same id more than once if several protected atoms share an
        // R-group.
        for (MolAtom atom : FragmentModelUtils.collectRAtoms(fragModel)) {
            if (isProtected(atom)) {
                protectedIds.add(atom.getRgroup());
            }
        }
        return protectedIds;
    }
}
