package beldetia.marvin.modelling.newmd;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateTools;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Random;

/**
 * Newtonian dynamics of a molecule on a force field's energy surface: velocity Verlet
 * integration of the force field's analytic gradient, optionally with a rescaling thermostat
 * ({@link OldThermostat}) or with the resistance of a medium (Langevin friction and random
 * kicks). Units: angstrom, fs, amu, kcal/mol, K. The dynamics run on a copy of the input
 * molecule with explicit hydrogens and 3D coordinates; {@link #NextStep()} returns that copy
 * with the coordinates of the new step.
 */
public class MolecularDynamics {

    /** One kcal/mol in amu * angstrom^2 / fs^2. */
    public static final double KCAL_TO_AMU_A2_FS2 = 0.00041868;

    private final MDSettings settings;
    private Molecule mol;
    private ForceField ff;
    private InternalCoordinateSystem ics;
    private OldThermostat thermostat;
    private Random random;
    private double[] x;
    private double[] v;
    private double[] acc;
    private double[] masses;
    private int dof;
    private long step;
    private double elapsed;
    private double lastT;
    private double lastEk;
    private double lastEp;
    private int verbose;

    /** Dynamics without a molecule yet; {@link #setInputMolecule(Molecule)} starts them. */
    public MolecularDynamics(MDSettings settings) {
        this.settings = settings;
    }

    public MolecularDynamics(MDSettings settings, Molecule m) throws MDException {
        this(settings);
        setInputMolecule(m);
    }

    /**
     * Prepares the dynamics of the molecule: explicit hydrogens and 3D coordinates on a copy,
     * force field setup (after a failed setup, see {@link MDSettings#setFailedInit(boolean)},
     * the structure is minimized first), the degrees of freedom and random start velocities at
     * the temperature (or the starting kinetic energy) of the settings.
     * @throws MDException if the force field cannot handle the molecule, or with cool internals,
     *             if the internal coordinates do not span the 3N - 6 degrees of freedom
     */
    public void setInputMolecule(Molecule m) throws MDException {
        // Null and empty molecules are rejected before any copy is made.
        if (m == null || m.isEmpty()) {
            throw new MDException("No molecule for the molecular dynamics.");
        }
        // Works on a copy, so the caller's molecule keeps its implicit hydrogens and coordinates.
        Molecule w = m.cloneMolecule();
        Hydrogenize.convertImplicitHToExplicit(w);
        // Only molecules below three dimensions are cleaned; 3D input keeps its coordinates.
        if (w.getDim() < 3 && !w.clean(3, null)) {
            throw new MDException("Cannot make 3D coordinates for the molecular dynamics.");
        }
        ForceField f = settings.getForceFieldType().create();
        if (!f.init(w)) {
            // Only MMFF94 reports which parameters it lacks.
            String why = f instanceof MMFF94 ? ": " + ((MMFF94) f).getMissingParameters() : ".";
            throw new MDException("The " + settings.getForceFieldType() + " force field cannot handle the molecule" + why);
        }
        int n = w.getAtomCount();
        double[] c = new double[3 * n];
        masses = new double[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = w.getAtom(i);
            c[3 * i] = a.getX();
            c[3 * i + 1] = a.getY();
            c[3 * i + 2] = a.getZ();
            masses[i] = a.getMass();
            // Accelerations divide by the mass, so every atom needs a positive one.
            if (masses[i] <= 0) {
                throw new MDException("Atom " + (i + 1) + " has no mass.");
            }
        }
        // After a failed setup, the run starts from a force field minimum found from the copy's
        // coordinates.
        if (settings.isFailedInit()) {
            f.setCrd(c);
            try {
                new GradientOptimization(f).run();
            } catch (GradientOptimization.GradientOptimizationException e) {
                throw new MDException("Cannot minimize the structure before the dynamics.", e);
            }
            // The minimized coordinates replace c; the molecule copy itself is only updated by
            // NextStep.
            c = f.getVariables();
        }
        mol = w;
        ff = f;
        x = c;
        ics = null;
        if (settings.isCoolInternals()) {
            ics = new InternalCoordinateSystem(w);
            // One atom has no degrees of freedom and two atoms have one distance; water (n = 3)
            // needs 3*3 - 6 = 3.
            int need = n == 1 ? 0 : n == 2 ? 1 : 3 * n - 6;
            // Separate fragments could move against each other along no internal coordinate, so
            // they are refused.
            if (w.getFragCount() > 1 || ics.size() < need) {
                throw new MDException("The internal coordinates do not span the " + need
                        + " degrees of freedom of the molecule (" + w.getFragCount() + " fragments).");
            }
            dof = need;
        } else {
            dof = 3 * n;
        }
        // Built before the velocities, because it measures their kinetic energy.
        thermostat = new OldThermostat(settings, w);
        // Seeded on every setup, so setting up again repeats the same velocities and kicks.
        random = new Random(settings.getSeed());
        v = startVelocities();
        step = 0;
        elapsed = 0;
        // Forces at the start coordinates, needed for the first half kick.
        acc = accelerations();
        measure();
    }

    private double[] startVelocities() {
        int n = masses.length;
        double[] vel;
        if (ics != null) {
            double[] q = new double[ics.size()];
            for (int i = 0; i < q.length; i++) {
                q[i] = random.nextGaussian();
            }
            // momenta B^T q: the B rows do not change under translation and rotation, so the
            // total linear and angular momentum is zero
            vel = InternalCoordinateTools.bTMul(ics.getBMatrix(), q, new double[3 * n]);
            for (int i = 0; i < vel.length; i++) {
                // Turns momenta into velocities: each coordinate is divided by its atom's mass.
                vel[i] /= masses[i / 3];
            }
        } else {
            vel = new double[3 * n];
            for (int i = 0; i < vel.length; i++) {
                // Each component has variance 1/m, as at equal temperature; the scaling below sets
                // the size.
                vel[i] = random.nextGaussian() / Math.sqrt(masses[i / 3]);
            }
        }
        double ek = thermostat.getKineticEnergy(vel);
        double goal = settings.getStarting_kineticEnergy() > 0 ? settings.getStarting_kineticEnergy()
                : dof * OldThermostat.KB * settings.getTemperature() / 2;
        // Scales to Ek = dof kB T / 2, or to the given kinetic energy. When ek is 0 all velocities
        // stay zero.
        double s = ek > 0 ? Math.sqrt(goal / ek) : 0;
        for (int i = 0; i < vel.length; i++) {
            vel[i] *= s;
        }
        return vel;
    }

    /** Evaluates the force field at x: the accelerations (angstrom/fs^2); keeps the energy. */
    private double[] accelerations() throws MDException {
        // setCrd comes first so that the energy and gradient are taken at x.
        ff.setCrd(x);
        lastEp = ff.getEnergy();
        double[] g = ff.getForceFieldGradient();
        // A NaN or infinite energy, or a corrupted force field, stops the run; step counts the
        // steps completed so far.
        if (ff.isForceFieldCorrupted() || Double.isNaN(lastEp) || Double.isInfinite(lastEp)) {
            throw new MDException("The force field met an invalid geometry at step " + step + ".");
        }
        double[] a = new double[x.length];
        for (int i = 0; i < a.length; i++) {
            // The acceleration is minus the gradient times 0.00041868 (4186.8 J/mol over 1e7 J/mol
            // per amu A^2/fs^2), over the mass. For example, 1 kcal/mol/A on a 12.011 amu carbon
            // gives 3.49e-5 A/fs^2.
            a[i] = -g[i] * KCAL_TO_AMU_A2_FS2 / masses[i / 3];
        }
        return a;
    }

    private void measure() {
        lastEk = thermostat.getKineticEnergy(v);
        // T = 2 Ek / (dof kB); a dof of 0 (one atom with cool internals) counts as 1 to avoid
        // dividing by zero.
        lastT = 2 * lastEk / (Math.max(dof, 1) * OldThermostat.KB);
    }

    /**
     * Takes one time step and returns the molecule at the new coordinates (the same object each
     * time).
     * @throws MDException if there is no molecule or the force field fails
     */
    public Molecule NextStep() throws MDException {
        if (mol == null) {
            throw new MDException("No molecule for the molecular dynamics.");
        }
        double dt = settings.getTimeStep();
        for (int i = 0; i < x.length; i++) {
            // Velocity Verlet: a half kick with the old forces, then the drift.
            v[i] += acc[i] * dt / 2;
            x[i] += v[i] * dt;
        }
        // Forces at the new positions. If this throws, x has already moved and v holds only the
        // first half kick.
        acc = accelerations();
        for (int i = 0; i < x.length; i++) {
            // Second half kick; acc is kept for the next step's first half.
            v[i] += acc[i] * dt / 2;
        }
        if (settings.isResistance()) {
            // Exact decay of the friction over dt: 0.005/fs over 0.5 fs gives f = 0.9975.
            double f = Math.exp(-settings.getFriction() * dt);
            for (int i = 0; i < v.length; i++) {
                // The kick variance kB T (1 - f^2) / m plus f^2 times the old variance adds up to
                // kB T / m, which keeps each component at the target temperature.
                double kick = Math.sqrt(OldThermostat.KB * settings.getTemperature() * KCAL_TO_AMU_A2_FS2
                        / masses[i / 3] * (1 - f * f));
                v[i] = v[i] * f + kick * random.nextGaussian();
            }
        } else if (settings.getThermostat() == MDSettings.THERMOSTAT_RESCALE) {
            thermostat.apply(v, dof);
        }
        step++;
        elapsed += dt;
        measure();
        // The positions are written into the same molecule copy on every step.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setXYZ(x[3 * i], x[3 * i + 1], x[3 * i + 2]);
        }
        if (verbose > 3 || (Debug.debuglevel & 8) > 0) {
            Debug.debugstream.println("step " + step + " t " + elapsed + " fs T " + lastT + " K Ek " + lastEk
                    + " Ep " + lastEp + " E " + getLastTotalEnergy() + " kcal/mol");
        }
        return mol;
    }

    /** The simulated time (fs). */
    public double getElapsedTime() {
        return elapsed;
    }

    /** The temperature of the last step (K). */
    public double getLastTemperature() {
        return lastT;
    }

    /** The kinetic energy of the last step (kcal/mol). */
    public double getLastKineticEnergy() {
        return lastEk;
    }

    /** The force field energy of the last step (kcal/mol). */
    public double getLastPotentialEnergy() {
        return lastEp;
    }

    public double getLastTotalEnergy() {
        return lastEk + lastEp;
    }

    /** The internal coordinate system of the start velocities (null without cool internals). */
    public InternalCoordinateSystem getIcs() {
        return ics;
    }

    public void setIcs(InternalCoordinateSystem ics) {
        this.ics = ics;
    }

    /** Replaces the velocities (angstrom/fs, x, y, z per atom of the dynamics' molecule). */
    public void setVelocities(double[] velocities) throws MDException {
        // Before setInputMolecule there are no velocities, so any array is refused. The length
        // must be 3 values per atom.
        if (v == null || velocities.length != v.length) {
            throw new MDException("Velocities for " + velocities.length / 3 + " atoms, the dynamics have "
                    + (v == null ? 0 : v.length / 3) + ".");
        }
        // The array is copied, so later changes by the caller do not reach the dynamics; the
        // accelerations stay as they were.
        v = velocities.clone();
        measure();
    }

    public void setVerbose(int verbose) {
        this.verbose = verbose;
    }

    /** Sets {@link Debug}'s level (bit mask) and log file (null for standard error). */
    public void setDebugLevel(int level, String logFile) {
        Debug.set(level, logFile);
    }
}
