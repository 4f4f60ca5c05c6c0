package beldetia.standardizer.actions;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * S-group helpers of the S-group actions.
 */
public final class SgroupUtil {

    private SgroupUtil() {
    }

    /**
     * Returns the S-groups whose type ({@link Sgroup#getType()}, e.g. {@link Sgroup#ST_SUPERATOM})
     * is one of the given ones, in their order.
     */
    public static Sgroup[] filterSgroups(Sgroup[] sgroups, int... types) {
        List<Sgroup> result = new ArrayList<Sgroup>();
        // The break adds a group at most once even if its type matches several of the given types.
        // The result keeps the order of the input array, not of the types, and no types gives an
        // empty array.
        for (Sgroup sg : sgroups) {
            for (int t : types) {
                if (sg.getType() == t) {
                    result.add(sg);
                    break;
                }
            }
        }
        return result.toArray(new Sgroup[0]);
    }

    /** Returns the atoms of the S-groups, each once. */
    public static MolAtom[] getAtomsInSgroups(Sgroup[] sgroups) {
        // A LinkedHashSet drops atoms shared by several S-groups and keeps the order in which
        // atoms are first seen.
        Set<MolAtom> atoms = new LinkedHashSet<MolAtom>();
        for (Sgroup sg : sgroups) {
            for (MolAtom a : sg.getAtomArray()) {
                atoms.add(a);
            }
        }
        return atoms.toArray(new MolAtom[0]);
    }

    /**
     * Returns the atoms of the molecule that are not among the given ones but bonded to one of
     * them, each once.
     */
    public static MolAtom[] getConnectedAtoms(Molecule molecule, MolAtom[] atoms) {
        // Neighbours that are themselves among the given atoms, or that the molecule does not
        // contain, are skipped. Each outside neighbour appears once, in order of discovery.
        Set<MolAtom> inside = new LinkedHashSet<MolAtom>(java.util.Arrays.asList(atoms));
        Set<MolAtom> result = new LinkedHashSet<MolAtom>();
        for (MolAtom a : atoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolAtom other = a.getLigand(i);
                if (!inside.contains(other) && molecule.contains(other)) {
                    result.add(other);
                }
            }
        }
        return result.toArray(new MolAtom[0]);
    }
}
