package beldetia.marvin.modelling.newmd;

import beldetia.struc.Molecule;

/**
 * The velocity rescaling thermostat: measures the temperature of the atom velocities and scales
 * them towards the target with the weak coupling factor
 * sqrt(1 + dt / tau (T0 / T - 1)) (Berendsen et al., 1984).
 */
public class OldThermostat {

    /** Boltzmann's constant in kcal/mol/K. */
    public static final double KB = 0.0019872041;

    private final MDSettings settings;
    private final Molecule m;

    public OldThermostat(MDSettings settings, Molecule m) {
        this.settings = settings;
        this.m = m;
    }

    /** The kinetic energy (kcal/mol) of the velocities (angstrom/fs, x, y, z per atom). */
    public double getKineticEnergy(double[] v) {
        return MD.getKineticEnergy(m, v);
    }

    /**
     * The temperature of the velocities: 2 Ek / (f kB).
     * @param dof the degrees of freedom f; 0 or less for 3N - 6 (3 for one atom, 1 for two)
     */
    public double getRealTemperature(double[] v, int dof) {
        if (dof <= 0) {
            int n = m.getAtomCount();
            // One atom has 3 degrees of freedom and two atoms have 1; otherwise 3N - 6, e.g. 5
            // atoms give 9.
            dof = n == 1 ? 3 : n == 2 ? 1 : 3 * n - 6;
        }
        return 2 * getKineticEnergy(v) / (dof * KB);
    }

    /** Scales the velocities in place one time step towards the target temperature. */
    public void apply(double[] v, int dof) {
        double t = getRealTemperature(v, dof);
        // A zero temperature would divide by zero in T0 / t, and zero velocities cannot be scaled
        // anyway.
        if (t <= 0) {
            return;
        }
        // The clamp keeps the square root real when dt / tau is large and t far above the target;
        // the factor then becomes 0. Example: dt 1, tau 100, T0 300, t 600 gives sqrt(0.995),
        // about 0.9975.
        double l = Math.sqrt(Math.max(0, 1 + settings.getTimeStep() / settings.getCouplingTime()
                * (settings.getTemperature() / t - 1)));
        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Thermostat: T " + t + " K, scaling " + l);
        }
        for (int i = 0; i < v.length; i++) {
            v[i] *= l;
        }
    }
}
