package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The molecular dynamics of the calculator plugin, on top of the velocity Verlet dynamics of
 * {@link beldetia.marvin.modelling.newmd.MolecularDynamics}: force field by name, integrator
 * ("VelocityVerlet", or "BBK" for Langevin dynamics with friction at the temperature), step
 * count and step time in ps. A step longer than 1 fs is integrated in equal sub-steps of at most
 * 1 fs. Each frame carries its force field energy (kcal/mol) in the "Energy" property and can be
 * centred on its centre of mass.
 */
public class MolecularDynamics {

    /** The longest integration step (fs). */
    private static final double MAX_SUBSTEP_FS = 1.0;

    private final MDSettings settings = new MDSettings();
    private Molecule input;
    private beldetia.marvin.modelling.newmd.MolecularDynamics dyn;
    /**
     * The defaults agree: 0.1 ps is integrated as 100 sub-steps of 1 fs.
     */
    private double timeStep = 0.1;
    private int subSteps = 100;
    private int stepNo = 1000;
    private int currentStep;
    private boolean center;

    public MolecularDynamics() {
        settings.setCoolInternals(false);
        settings.setTimeStep(MAX_SUBSTEP_FS);
    }

    /** "dreiding" (or "cxn") or "mmff94", in any letter case. */
    public void setForceField(String name) {
        settings.setForceFieldType(MDSettings.ForceFieldType.getFromString(name));
    }

    /** "VelocityVerlet" or "BBK", in any letter case. */
    public void setIntegrator(String name) {
        if (name.equalsIgnoreCase("bbk")) {
            settings.setResistance(true);
        } else if (name.equalsIgnoreCase("velocityverlet")) {
            settings.setResistance(false);
        } else {
            throw new IllegalArgumentException("Unknown integrator: " + name);
        }
    }

    public void setStepNo(int n) {
        stepNo = n;
    }

    /** @param ps the time of one step in ps, as a number */
    public void setTimeStep(String ps) {
        double t = Double.parseDouble(ps);
        // Written as !(t > 0) so that NaN is rejected as well as zero and negatives.
        if (!(t > 0)) {
            throw new IllegalArgumentException("The step time must be positive: " + ps);
        }
        timeStep = t;
        // Worked values: 0.1 ps is 100 fs, giving 100 sub-steps of 1 fs; 0.0025 ps is 2.5 fs,
        // giving 3 sub-steps of 0.8333 fs. The 1e-9 stops a product a rounding error above a whole
        // number from gaining an extra sub-step.
        subSteps = (int) Math.ceil(t * 1000 / MAX_SUBSTEP_FS - 1e-9);
        settings.setTimeStep(t * 1000 / subSteps);
    }

    /** The time of one step (ps). */
    public double getTimeStep() {
        return timeStep;
    }

    /** The temperature of the start velocities and of the BBK integrator (K). */
    public void setTemperature(double t) {
        settings.setTemperature(t);
    }

    public void setCenterMolecule(boolean b) {
        center = b;
    }

    /** Sets the molecule and prepares the dynamics on it. */
    public void setInputMolecule(Molecule m) throws MDException {
        input = m;
        InitMD();
    }

    /** Restarts the dynamics from the input molecule with the current settings. */
    public void InitMD() throws MDException {
        if (input == null) {
            throw new MDException("No input molecule for the molecular dynamics.");
        }
        try {
            dyn = new beldetia.marvin.modelling.newmd.MolecularDynamics(settings, input);
        } catch (beldetia.marvin.modelling.newmd.MDException e) {
            throw new MDException(e.getMessage(), e);
        }
        // The step count restarts with the dynamics.
        currentStep = 0;
    }

    /** Takes one step and returns the frame (the same molecule object each time). */
    public Molecule NextStep() throws MDException {
        if (dyn == null) {
            // First use sets up lazily and throws if no input molecule was set.
            InitMD();
        }
        Molecule m;
        try {
            m = null;
            // One reported step is subSteps integrator steps, and only the last frame is returned.
            for (int i = 0; i < subSteps; i++) {
                m = dyn.NextStep();
            }
        } catch (beldetia.marvin.modelling.newmd.MDException e) {
            throw new MDException(e.getMessage(), e);
        }
        currentStep++;
        // Centring shifts the returned frame's atoms by their mass-weighted mean position.
        if (center) {
            double[] c = new double[3];
            double mass = 0;
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                c[0] += a.getMass() * a.getX();
                c[1] += a.getMass() * a.getY();
                c[2] += a.getMass() * a.getZ();
                mass += a.getMass();
            }
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                a.setXYZ(a.getX() - c[0] / mass, a.getY() - c[1] / mass, a.getZ() - c[2] / mass);
            }
        }
        // This is the potential energy of the last sub-step.
        m.setProperty("Energy", Double.toString(dyn.getLastPotentialEnergy()));
        return m;
    }

    /** The number of steps taken since the start. */
    public int getCurrentStepNo() {
        return currentStep;
    }

    /** The simulated time (ps). */
    public double getElapsedTime() {
        // For example, 50 steps of 0.1 ps give 5 ps.
        return currentStep * timeStep;
    }
}
