package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry and data helpers shared by the checkers and fixers.
 */
public final class StructureCheckerHelper {

    private static AbbrevGroupStorage defaultAbbrevGroups;

    private StructureCheckerHelper() {
    }

    /**
     * The bonds of the molecule that share an atom with the given bond.
     *
     * @param includeBond whether the bond itself is in the list
     */
    public static List<MolBond> createNeighbourBonds(Molecule molecule, MolBond bond, boolean includeBond) {
        List<MolBond> list = new ArrayList<>();
        // When the bond itself is included, it always comes first in the list.
        if (includeBond) {
            list.add(bond);
        }
        for (MolAtom end : new MolAtom[] {bond.getAtom1(), bond.getAtom2()}) {
            for (int i = 0; i < end.getBondCount(); i++) {
                MolBond b = end.getBond(i);
                // The contains test keeps a bond found from both ends to a single entry. Bonds no
                // longer in the molecule are left out.
                if (b != bond && !list.contains(b) && molecule.indexOf(b) >= 0) {
                    list.add(b);
                }
            }
        }
        return list;
    }

    /** The distance of two atoms in the x-y plane of a drawing. */
    public static double distance(MolAtom a1, MolAtom a2) {
        // The z coordinate is ignored.
        return Math.hypot(a1.getX() - a2.getX(), a1.getY() - a2.getY());
    }

    /** The abbreviated groups shipped with the program, loaded once. */
    public static synchronized AbbrevGroupStorage getDefaultAbbrevgroups() {
        // The lock makes concurrent first callers share one instance. Every caller gets this same
        // storage, so any change to it is seen by all.
        if (defaultAbbrevGroups == null) {
            defaultAbbrevGroups = new AbbrevGroupStorage();
        }
        return defaultAbbrevGroups;
    }
}
