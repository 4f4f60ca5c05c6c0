package beldetia.marvin.sketch.swing.actions.template;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.Set;

/**
 * Utility methods for the package.
 */
class Utils {

    private Utils() {
    }

    /**
     * This method compares <code>atom1</code> and <code>atom2</code> regarding
     * all properities that may be node source of pattern matching.
     *
     * @param atom1 The first atom to compare.
     * @param atom2 The second atom to compare.
     * @return {@code true} if the atoms are practically the same.
     */
    public static boolean equals(MolAtom atom1, MolAtom atom2) {
        // Identical references, including both null, count as equal; a single null atom never
        // does. Charge, atom number, radical and alias are always compared.
        return atom1 == atom2 || atom1 != null && atom2 != null
                && atom1.hasSameCharge(atom2.getCharge())
                && atom1.getAtno() == atom2.getAtno()
                && atom1.getRadicalValue().equals(atom2.getRadicalValue())
                && equals(atom1.getAliasstr(), atom2.getAliasstr())
                // this code checks only valency and query properties in case of
                // queries because aliased atoms do not set /atno/ property.
                && (!isEmptyAtom(atom1) || isProperitesEqual(atom1, atom2));
    }

    /** Returns true if valency and qeuery properties of the two atoms are equal */
    private static boolean isProperitesEqual(MolAtom atom1, MolAtom atom2) {
        return isValanceEquals(atom1, atom2) && isQueryPropertiesEquals(atom1, atom2);
    }

    protected static boolean isQueryPropertiesEquals(MolAtom atom1, MolAtom atom2) {
        Set<String> names1 = atom1.getQPropNameSet();
        Set<String> names2 = atom2.getQPropNameSet();
        // Both sets null means no query properties on either atom; if only one is null, the set
        // comparison below returns false.
        if (names1 == null && names2 == null) {
            return true;
        }
        return equals(names1, names2) && propertiesEquals(names1, atom1, atom2);
    }

    protected static boolean isValanceEquals(MolAtom atom1, MolAtom atom2) {
        return atom1.getValenceProp() == atom2.getValenceProp();
    }

    private static boolean propertiesEquals(Set<String> names, MolAtom atom1, MolAtom atom2) {
        // Iterating only atom1's names is enough because the name sets were already found equal.
        for (String name : names) {
            if (!equals(atom1.getQProp(name), atom2.getQProp(name))) {
                return false;
            }
        }
        return true;
    }

    private static boolean equals(Object o1, Object o2) {
        // Null-safe equality: two nulls are equal, and a null first argument never equals a
        // non-null second.
        return o1 == o2 || o1 != null && o1.equals(o2);
    }

    private static boolean isEmptyAtom(MolAtom atom) {
        return atom.getAtno() == 0;
    }

    /**
     * Compares <code>bond1</code> and <code>bond2</code> regarding all properities
     * that may be added to pattern matching as condition.
     *
     * @param bond1 The first bond to compare.
     * @param bond2 The second bond to compare.
     * @return {@code true} if the two bond looks the same.
     */
    public static boolean equals(MolBond bond1, MolBond bond2) {
        // Flags must match exactly, but the end atoms may match in either order, so a bond and its
        // reverse count as equal. Unlike the atom version, null bonds are not handled here.
        return bond1.getFlags() == bond2.getFlags() && (
                equals(bond1.getAtom1(), bond2.getAtom1())
                    && equals(bond1.getAtom2(), bond2.getAtom2())
            ||  equals(bond1.getAtom2(), bond2.getAtom1())
                    && equals(bond1.getAtom1(), bond2.getAtom2()));
    }
}
