package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * A force field over a molecule whose mapped atoms are pulled onto the positions of their pairs
 * in a reference molecule (harmonic restraints of {@link #RESTRAINT} kcal/mol/A^2), for
 * minimizing a molecule onto a common substructure of a reference. The force field is MMFF94
 * (when asked for and the molecule can be typed, i.e. has explicit hydrogens) or DREIDING. Lone
 * pairs take no part in the force field; they follow their atom.
 */
public class MappedFF implements GradientOptimization.FunctionToMinimize {

    public static final double RESTRAINT = 1000;

    private final Molecule mol;
    private final Molecule ffMol;
    private final ForceField ff;
    /** ffMol atom index of each molecule atom, -1 for lone pairs. */
    private final int[] toFF;
    /** Reference coordinates of each ffMol atom, null where unmapped. */
    private final double[][] target;
    private final int[] variables;
    private final double[] crd;
    private SimpleCanceller canceller;

    /**
     * @param reference the reference molecule
     * @param mol the molecule to optimize (its coordinates are the start)
     * @param map for each atom of mol the index of its pair in the reference, or -1
     * @param optimizeNonMapped whether all atoms move (true) or only the mapped ones
     * @param mmff94 whether MMFF94 is used (DREIDING otherwise, or if MMFF94 cannot type mol)
     * @param observer switches off the energy terms whose tunes it disables, or null
     * @throws InconsistentMCSException if the map pairs atoms of different elements or points
     * outside the reference
     */
    public MappedFF(Molecule reference, Molecule mol, int[] map, boolean optimizeNonMapped, boolean mmff94,
            MMDiagnosticObserver observer) {
        this.mol = mol;
        int n = mol.getAtomCount();
        // A shorter map is allowed; atoms past its end are unmapped.
        if (map.length > n) {
            throw new InconsistentMCSException("Mapping longer than the molecule: " + map.length + " > " + n);
        }
        // Only the clone loses its lone pairs; mol keeps all its atoms.
        ffMol = mol.clone();
        toFF = new int[n];
        // Removing from the end keeps the indices of the atoms still to be checked.
        for (int i = n - 1; i >= 0; i--) {
            if (ffMol.getAtom(i).getAtno() == MolAtom.LP) {
                ffMol.removeAtom(i);
            }
        }
        for (int i = 0, k = 0; i < n; i++) {
            // Numbers the remaining atoms in order, matching ffMol after the removals. For
            // example, C, LP, O map to 0, -1, 1.
            toFF[i] = mol.getAtom(i).getAtno() == MolAtom.LP ? -1 : k++;
        }
        target = new double[ffMol.getAtomCount()][];
        int movable = 0;
        boolean[] moves = new boolean[ffMol.getAtomCount()];
        for (int i = 0; i < n; i++) {
            int r = i < map.length ? map[i] : -1;
            // Negative entries mean unmapped.
            if (r >= reference.getAtomCount()) {
                throw new InconsistentMCSException("Mapped atom " + (i + 1) + " points outside the reference");
            }
            if (r >= 0 && reference.getAtom(r).getAtno() != mol.getAtom(i).getAtno()) {
                throw new InconsistentMCSException("Atom " + (i + 1) + " is mapped onto an atom of another element");
            }
            if (toFF[i] >= 0) {
                // Math.max keeps the index in range for unmapped atoms; that lookup is unused when
                // r < 0.
                MolAtom a = reference.getAtom(Math.max(r, 0));
                target[toFF[i]] = r < 0 ? null : new double[] {a.getX(), a.getY(), a.getZ()};
                // Mapped atoms always move. Unmapped atoms move only with optimizeNonMapped.
                moves[toFF[i]] = optimizeNonMapped || r >= 0;
                movable += moves[toFF[i]] ? 1 : 0;
            }
        }
        // The crd indices of the moving atoms, three per atom; ffMol atom 2 gives 6, 7, 8.
        variables = new int[3 * movable];
        for (int i = 0, k = 0; i < moves.length; i++) {
            if (moves[i]) {
                variables[k++] = 3 * i;
                variables[k++] = 3 * i + 1;
                variables[k++] = 3 * i + 2;
            }
        }
        ForceField f = null;
        if (mmff94) {
            MMFF94 m = new MMFF94();
            // Falls back to DREIDING when MMFF94 cannot be set up.
            f = m.init(ffMol) ? m : null;
        }
        if (f == null) {
            f = new Dreiding();
            f.init(ffMol);
        }
        ff = f;
        if (observer != null) {
            BitSet off = new BitSet();
            // Tune ids and DISABLE_* bits are taken to be the same contiguous range from
            // DISABLE_BOND to DISABLE_VDW.
            for (int t = CXNForceField.DISABLE_BOND; t <= CXNForceField.DISABLE_VDW; t++) {
                off.set(t, !observer.isTuneEnabled(t));
            }
            ff.disableEnergyComponent(off);
        }
        // crd holds every ffMol atom, and fixed atoms keep their start coordinates.
        crd = new double[3 * ffMol.getAtomCount()];
        for (int i = 0; i < ffMol.getAtomCount(); i++) {
            crd[3 * i] = ffMol.getAtom(i).getX();
            crd[3 * i + 1] = ffMol.getAtom(i).getY();
            crd[3 * i + 2] = ffMol.getAtom(i).getZ();
        }
        ff.setCrd(crd);
    }

    public void setCanceller(SimpleCanceller c) {
        canceller = c;
    }

    @Override
    public boolean isCancelled() {
        return canceller != null && canceller.isCancelled();
    }

    @Override
    public double[] getVariables() {
        double[] v = new double[variables.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = crd[variables[i]];
        }
        return v;
    }

    @Override
    public boolean setVariables(double[] values) {
        // values are in the order of getVariables.
        for (int i = 0; i < values.length; i++) {
            crd[variables[i]] = values[i];
        }
        ff.setCrd(crd);
        return true;
    }

    /** Force field energy plus restraint energy (kcal/mol). */
    public double getEnergy() {
        double e = ff.getEnergy();
        for (int i = 0; i < target.length; i++) {
            if (target[i] != null) {
                for (int x = 0; x < 3; x++) {
                    double d = crd[3 * i + x] - target[i][x];
                    // The restraint is 1000 d² per axis, e.g. an atom 0.1 Å off in x adds 10
                    // kcal/mol.
                    e += RESTRAINT * d * d;
                }
            }
        }
        return e;
    }

    @Override
    public double getFunctionValue() {
        return getEnergy() * ff.getScaleForOptimizer();
    }

    @Override
    public double[] getFunctionGradient() {
        double[] g = ff.getForceFieldGradient();
        double[] r = new double[variables.length];
        // The gradient is reported for the moving coordinates only, in variables order.
        for (int k = 0; k < variables.length; k++) {
            int c = variables[k];
            // Flat index c is atom c / 3, axis c % 3.
            double[] t = target[c / 3];
            // The restraint derivative is 2 × RESTRAINT × d. Both parts are scaled like
            // getFunctionValue.
            r[k] = (g[c] + (t == null ? 0 : 2 * RESTRAINT * (crd[c] - t[c % 3]))) * ff.getScaleForOptimizer();
        }
        return r;
    }

    /**
     * Writes the coordinates last evaluated into the molecule (lone pairs moved along with their
     * atom) and returns it.
     */
    public Molecule getMoleculeWithLastUsedCoordinates() {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (toFF[i] >= 0) {
                a.setX(crd[3 * toFF[i]]);
                a.setY(crd[3 * toFF[i] + 1]);
                a.setZ(crd[3 * toFF[i] + 2]);
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // A bonded lone pair shifts by the displacement of its first ligand, e.g. 0.5 Å if the
            // ligand moved from x = 1 to x = 1.5. ffMol still holds the previous positions here.
            if (toFF[i] < 0 && a.getBondCount() > 0) {
                MolAtom p = a.getLigand(0);
                MolAtom old = ffMol.getAtom(toFF[mol.indexOf(p)]);
                a.setX(a.getX() + p.getX() - old.getX());
                a.setY(a.getY() + p.getY() - old.getY());
                a.setZ(a.getZ() + p.getZ() - old.getZ());
            }
        }
        // ffMol is updated last so that the next call measures displacements from these
        // coordinates.
        for (int i = 0; i < ffMol.getAtomCount(); i++) {
            ffMol.getAtom(i).setX(crd[3 * i]);
            ffMol.getAtom(i).setY(crd[3 * i + 1]);
            ffMol.getAtom(i).setZ(crd[3 * i + 2]);
        }
        return mol;
    }

    @Override
    public void print() {
        print(null);
    }

    @Override
    public void print(String comment) {
        // Prints the unscaled energy, including the restraints.
        System.err.println((comment == null ? "" : comment + ": ") + "mapped force field energy " + getEnergy());
    }
}
