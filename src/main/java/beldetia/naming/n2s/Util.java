package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Helpers of the name converters.
 */
public class Util {

    private Util() {
    }

    /**
     * Reads a structure of a dictionary or lookup service: SMILES first, any other format the
     * importer recognizes (molfile, CXSMILES, InChI ...) next.
     */
    public static Molecule parseSmilesOrAny(String structure) throws MolFormatException {
        // Any SMILES failure falls back to format detection, and only the second attempt's
        // exception reaches the caller.
        try {
            return MolImporter.importMol(structure, "smiles");
        } catch (MolFormatException ex) {
            return MolImporter.importMol(structure);
        }
    }

    /** Property of an atom that takes the indicated hydrogen of its ring by default. */
    private static final String DEFAULT_HYDRO = "n2s.defaultHydro";

    /** A new empty molecule for structures built from a name. */
    public static Molecule newMolecule() {
        return new Molecule();
    }

    /**
     * Marks a ring atom as the default place of the indicated hydrogen ("1H-" of pyrrole-like
     * rings), applied by {@link #valenceCheck(Molecule)}.
     */
    public static void enableDefaultHydro(MolAtom a) {
        a.putProperty(DEFAULT_HYDRO, true);
    }

    /**
     * Computes the implicit hydrogens. A marked nitrogen-group atom (N, P, As, Sb) with two
     * aromatic bonds in a ring of odd size gets the ring's indicated hydrogen, which the
     * aromatic bond orders alone do not give.
     */
    public static void valenceCheck(Molecule m) {
        // The loop below must come after the generic check so the indicated hydrogen is set on top
        // of its result.
        m.valenceCheck();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (!Boolean.TRUE.equals(a.getProperty(DEFAULT_HYDRO))) {
                continue;
            }
            int atno = a.getAtno();
            // Atomic numbers of N, P, As and Sb.
            boolean pnictogen = atno == 7 || atno == 15 || atno == 33 || atno == 51;
            int aromatic = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                if (a.getBond(j).getType() == MolBond.AROMATIC) {
                    aromatic++;
                }
            }
            // Example: pyrrole N has two aromatic bonds in a 5-ring and gets one H. Pyridine N in
            // a 6-ring, charged atoms and atoms with a third bond are left alone.
            if (pnictogen && a.getCharge() == 0 && aromatic == 2 && a.getBondCount() == 2
                    && inOddAromaticRing(m, i)) {
                a.setImplicitHcount(1);
            }
        }
    }

    private static boolean inOddAromaticRing(Molecule m, int atom) {
        for (int[] ring : m.getSSSR()) {
            // The flag starts true only for rings that hold the atom, so other rings skip the bond
            // check.
            boolean aromatic = java.util.Arrays.stream(ring).anyMatch(x -> x == atom);
            for (int k = 0; k < ring.length && aromatic; k++) {
                // Each ring atom is paired with the next, the last with the first, so every ring
                // bond must be aromatic.
                MolBond b = m.getAtom(ring[k]).getBondTo(m.getAtom(ring[(k + 1) % ring.length]));
                aromatic = b != null && b.getType() == MolBond.AROMATIC;
            }
            if (aromatic && ring.length % 2 == 1) {
                return true;
            }
        }
        return false;
    }

    /** Merges atom {@code node} into {@code that} in a molecule (node's bonds move to that). */
    public static void mergeAtoms(Molecule m, MolAtom node, MolAtom that) {
        m.mergeAtoms(that, node);
    }
}
