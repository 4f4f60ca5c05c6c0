package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * A molecular mechanics force field over a molecule: its energy and gradient as a function of
 * the atom coordinates (flat x, y, z arrays), minimizable by {@link GradientOptimization}. The
 * function value and gradient seen by the optimizer are scaled by the optimizer scale.
 */
public interface ForceField extends GradientOptimization.FunctionToMinimize {

    /** Sets up the force field for the molecule; false if it cannot be typed or parametrized. */
    boolean init(Molecule molecule);

    /** Whether {@link #init(Molecule)} succeeded. */
    boolean isInit();

    /** The energy at the current coordinates. */
    double getEnergy();

    /** The (unscaled) energy gradient at the current coordinates. */
    double[] getForceFieldGradient();

    /** The gradient computed by finite differences, for checks. */
    double[] getNumericDerivates();

    /** The equilibrium length of the bond between the two atoms. */
    double getEqulibriumBondLength(int atom1, int atom2);

    /** Sets the coordinates (flat x, y, z array). */
    void setCrd(double[] crd);

    /** A copy of the molecule with the coordinates last evaluated. */
    Molecule getMoleculeWithLastUsedCoordinates();

    /**
     * Switches energy components off: bits {@link CXNForceField#DISABLE_BOND},
     * {@link CXNForceField#DISABLE_ANGLE} ...
     */
    void disableEnergyComponent(BitSet whatToCalc);

    /**
     * Lets a running calculation be cancelled from outside.
     */
    void setCanceller(SimpleCanceller canceller);

    /** Whether an evaluation met an invalid geometry (e.g. coinciding atoms). */
    boolean isForceFieldCorrupted();

    /**
     * Resets the flag reported by isForceFieldCorrupted.
     */
    void clearForceFieldCorrupted();

    /**
     * The factor applied to the function value and gradient given to the optimizer. getEnergy and
     * getForceFieldGradient stay unscaled.
     */
    double getScaleForOptimizer();

    /**
     * This changes the scale of what the optimizer sees, not the reported energy.
     */
    void setScaleForOptimizer(double scale);

    /** The angle above which dihedral terms are scaled down (near linear angles). */
    void setAngleScaleAtDihedralsLimit(double angle);

    /** The angle above which inversion terms are scaled down (near linear angles). */
    void setAngleScaleAtInversionLimit(double angle);
}
