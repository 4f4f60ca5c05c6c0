package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Hydrogen bond donor and acceptor sites of the atoms of a molecule, in the form given (the macro
 * state, no protonation by pH). A donor site is a hydrogen on a nitrogen or oxygen; an acceptor
 * site is a lone pair of an oxygen (two for a neutral oxygen, three for an oxide, one for an
 * oxonium) or the lone pair of a nitrogen that keeps it (not a positive nitrogen, not one whose
 * lone pair is in an aromatic ring or conjugated with a carbonyl, as in pyrrole and amides).
 */
public class Interaction {

    private Molecule mol;
    private int[] donors = new int[0];
    private int[] acceptors = new int[0];

    /**
     * Clears the counts of the previous molecule, so the getters return empty arrays until
     * calcAcceptorDonorCount runs again.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        donors = new int[0];
        acceptors = new int[0];
    }

    /** Counts the donor and acceptor sites of the atoms of the molecule set last. */
    public void calcAcceptorDonorCount() {
        // Needs setMolecule first. Counts are indexed by atom and stay 0 for atoms other than N
        // and O.
        int n = mol.getAtomCount();
        donors = new int[n];
        acceptors = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int z = a.getAtno();
            if (z != 7 && z != 8) {
                continue;
            }
            // Explicit hydrogen neighbours add to the implicit count, which is floored at zero.
            int h = Math.max(0, a.getImplicitHcount());
            for (int k = 0; k < a.getBondCount(); k++) {
                if (a.getLigand(k).getAtno() == 1) {
                    h++;
                }
            }
            donors[i] = h;
            int charge = a.getCharge();
            if (z == 8) {
                // This is two lone pairs minus the charge: an oxide (-1) gives 3, an oxonium (+1)
                // gives 1, and +2 or more gives 0.
                acceptors[i] = Math.max(0, 2 - charge);
            } else if (charge == 0 && !isDelocalizedNitrogen(a)) {
                acceptors[i] = 1;
            }
        }
    }

    /**
     * Whether the lone pair of a neutral nitrogen is taken by an aromatic ring (three ring
     * neighbours or a hydrogen, as in pyrrole) or by a neighbouring C=O, C=S or N=O group.
     */
    private static boolean isDelocalizedNitrogen(MolAtom n) {
        int aromatic = 0;
        boolean hasDouble = false;
        for (int k = 0; k < n.getBondCount(); k++) {
            MolBond b = n.getBond(k);
            if (b.getType() == MolBond.AROMATIC) {
                aromatic++;
            } else if (b.getType() == 2 || b.getType() == 3) {
                hasDouble = true;
            }
        }
        // Pyrrole NH has two aromatic bonds plus one implicit hydrogen, which reaches 3. Pyridine
        // N has two aromatic bonds, no hydrogen and only two bonds, so it keeps its lone pair.
        if (aromatic >= 2 && (aromatic + Math.max(0, n.getImplicitHcount()) >= 3 || n.getBondCount() >= 3)) {
            return true;
        }
        // A nitrogen with its own double or triple bond (imine, nitrile) keeps its lone pair.
        if (hasDouble) {
            return false;
        }
        for (int k = 0; k < n.getBondCount(); k++) {
            MolAtom c = n.getLigand(k);
            for (int j = 0; j < c.getBondCount(); j++) {
                MolBond b = c.getBond(j);
                int o = b.getOtherAtom(c).getAtno();
                // The C or N neighbour must hold a double-bonded O or S other than this nitrogen.
                // The N=O case covers nitrosamines.
                if (b.getType() == 2 && b.getOtherAtom(c) != n && (o == 8 || o == 16) && (c.getAtno() == 6 || c.getAtno() == 7)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The donor sites of each atom (hydrogens on N and O). */
    public int[] getDonorSiteCountListOfMacroState() {
        return donors;
    }

    /** The acceptor sites of each atom (usable lone pairs of N and O). */
    public int[] getAcceptorSiteCountListOfMacroState() {
        return acceptors;
    }
}
