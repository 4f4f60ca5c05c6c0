package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;

/**
 * The settings of a molecular dynamics run. Units: temperature in K, time in fs, energy in
 * kcal/mol. Defaults: MMFF94, 300 K, 0.5 fs steps, no thermostat, start velocities along the
 * internal coordinates ("cool internals": overall translation and rotation get no energy).
 */
public class MDSettings extends UserSettings {

    /** Force field code for {@link #setForceFieldType(int)} (0 is MMFF94). */
    public static final int FF_DREIDING = 1;

    /** Thermostat codes for {@link #setThermostat(int)}: none (constant energy). */
    public static final int THERMOSTAT_NONE = 0;
    /** Weak coupling to the target temperature by velocity rescaling ({@link OldThermostat}). */
    public static final int THERMOSTAT_RESCALE = 1;

    /** The force fields the dynamics can run on. */
    public enum ForceFieldType {
        MMFF94, DREIDING;

        /** "mmff94", "dreiding" or "cxn" (Dreiding), in any letter case. */
        public static ForceFieldType getFromString(String name) {
            // A null name throws NullPointerException.
            if (name.equalsIgnoreCase("mmff94")) {
                return MMFF94;
            }
            if (name.equalsIgnoreCase("dreiding") || name.equalsIgnoreCase("cxn")) {
                return DREIDING;
            }
            throw new IllegalArgumentException("Unknown force field: " + name);
        }

        /** A new, uninitialized force field of this type. */
        public ForceField create() {
            // Every type other than MMFF94 yields Dreiding.
            return this == MMFF94 ? new MMFF94() : new Dreiding();
        }
    }

    private ForceFieldType forceFieldType = ForceFieldType.MMFF94;
    private double temperature = 300;
    private double timeStep = 0.5;
    private int thermostat = THERMOSTAT_NONE;
    private double couplingTime = 100;
    private boolean coolInternals = true;
    private boolean failedInit = false;
    private boolean resistance = false;
    /**
     * At the 0.5 fs default step, 0.005/fs damps velocities by exp(-0.0025), about 0.9975, per
     * step.
     */
    private double friction = 0.005;
    /**
     * Values of 0 or below fall back to the temperature.
     */
    private double startingKineticEnergy = 0;
    /**
     * A fixed seed repeats the same start velocities and kicks for equal settings.
     */
    private long seed = 1;

    /** Settings with the defaults, kept in memory only. */
    public MDSettings() {
        // The cast picks the constructor taking a String.
        super((String) null);
    }

    public ForceFieldType getForceFieldType() {
        return forceFieldType;
    }

    public void setForceFieldType(ForceFieldType type) {
        forceFieldType = type;
    }

    /** @param type 0 for MMFF94 or {@link #FF_DREIDING} */
    public void setForceFieldType(int type) {
        // Indexes the enum's declared order, so MMFF94 must stay first and DREIDING second. Other
        // codes throw ArrayIndexOutOfBoundsException.
        forceFieldType = ForceFieldType.values()[type];
    }

    /** The temperature of the start velocities and of the thermostat (K). */
    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double t) {
        temperature = t;
    }

    /** The integration time step (fs). */
    public double getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(double fs) {
        timeStep = fs;
    }

    public int getThermostat() {
        return thermostat;
    }

    /** @param t {@link #THERMOSTAT_NONE} or {@link #THERMOSTAT_RESCALE} */
    public void setThermostat(int t) {
        if (t != THERMOSTAT_NONE && t != THERMOSTAT_RESCALE) {
            throw new IllegalArgumentException("Unknown thermostat: " + t);
        }
        thermostat = t;
    }

    /** The relaxation time of the rescaling thermostat (fs). */
    public double getCouplingTime() {
        return couplingTime;
    }

    public boolean isCoolInternals() {
        return coolInternals;
    }

    /**
     * With cool internals the start velocities are drawn along the internal coordinates, so the
     * molecule neither drifts nor spins and has 3N - 6 degrees of freedom; this needs the bonds,
     * angles and torsions to span them (one fragment). Without, every Cartesian coordinate gets a
     * random velocity (3N degrees of freedom).
     */
    public void setCoolInternals(boolean b) {
        coolInternals = b;
    }

    public boolean isFailedInit() {
        return failedInit;
    }

    /** Marks that a setup failed: the next setups minimize the structure before starting. */
    public void setFailedInit(boolean b) {
        failedInit = b;
    }

    public boolean isResistance() {
        return resistance;
    }

    /**
     * Resistance of a medium: a friction force with random kicks at the target temperature
     * (Langevin dynamics in the Brünger-Brooks-Karplus integrator).
     */
    public void setResistance(boolean b) {
        // Resistance takes precedence: while it is on, the rescaling thermostat is not applied.
        resistance = b;
    }

    /** The friction coefficient of the resistance (1/fs). */
    public double getFriction() {
        return friction;
    }

    /** The kinetic energy of the start velocities (kcal/mol); 0 to use the temperature. */
    public double getStarting_kineticEnergy() {
        return startingKineticEnergy;
    }

    public void setStarting_kineticEnergy(double e) {
        startingKineticEnergy = e;
    }

    /** The seed of the random start velocities and kicks. */
    public long getSeed() {
        return seed;
    }

}
