package beldetia.calculations;

import beldetia.license.LicenseHandler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Rings of a molecule (a topology analysis of the "Geometry Plugin Group"): the smallest set of
 * smallest rings as atom index arrays, split into aromatic rings (all bonds aromatic) and
 * aliphatic ones, and ring membership of atoms and bonds. Setting the molecule checks the
 * licence in the licence environment set before.
 */
public class Ring {

    private static final String PRODUCT = "Geometry Plugin Group";

    private String licenseEnvironment = "";
    private Molecule mol;
    private int[][] rings = new int[0][];
    private boolean[] aromatic = new boolean[0];

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env == null ? "" : env;
    }

    /** Analyses the rings of the molecule as it is aromatized. */
    public void setMolecule(Molecule mol) {
        setMolecule(mol, 0);
    }

    /**
     * Analyses the rings of the molecule; the molecule is aromatized first by the given method
     * (1 general, 2 basic, 0 none).
     *
     * @throws beldetia.license.LicenseException if the calculation is not licensed
     */
    public void setMolecule(Molecule mol, int aromatization) {
        // The licence is checked before anything is stored, so a refused check leaves the previous
        // molecule and rings in place.
        LicenseHandler.getInstance().checkLicense(PRODUCT, licenseEnvironment);
        this.mol = mol;
        // This aromatizes the caller's molecule in place. The ring and bond queries below see the
        // aromatized form.
        mol.aromatize(aromatization);
        rings = mol.getSSSR();
        aromatic = new boolean[rings.length];
        for (int r = 0; r < rings.length; r++) {
            aromatic[r] = isAromatic(rings[r]);
        }
    }

    private boolean isAromatic(int[] ring) {
        for (int k = 0; k < ring.length; k++) {
            // The modulo closes the ring from the last atom back to the first. A pair with no bond
            // between them counts as non-aromatic.
            MolBond b = mol.getAtom(ring[k]).getBondTo(mol.getAtom(ring[(k + 1) % ring.length]));
            if (b == null || b.getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    /** The rings (smallest set of smallest rings), each the atom indices in ring order. */
    public int[][] rings() {
        // This returns the stored array, not a copy.
        return rings;
    }

    /** The rings whose bonds are all aromatic. */
    public int[][] aromaticRings() {
        return select(true);
    }

    /** The rings with a non-aromatic bond. */
    public int[][] aliphaticRings() {
        return select(false);
    }

    private int[][] select(boolean arom) {
        List<int[]> list = new ArrayList<int[]>();
        for (int r = 0; r < rings.length; r++) {
            if (aromatic[r] == arom) {
                list.add(rings[r]);
            }
        }
        // The rows are the same arrays that rings() returns.
        return list.toArray(new int[list.size()][]);
    }

    public boolean isRingAtom(int atom) {
        // These read the molecule itself, not the SSSR, and need setMolecule to have been called
        // first.
        return mol.isRingAtom(atom);
    }

    public boolean isRingBond(int bond) {
        return mol.isRingBond(bond);
    }
}
