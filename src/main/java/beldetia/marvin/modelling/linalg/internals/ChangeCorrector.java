package beldetia.marvin.modelling.linalg.internals;

/**
 * Corrects the steps an optimizer is about to take on its variables, e.g. wraps angle changes
 * into [-pi, pi].
 */
public interface ChangeCorrector {

    /** Corrects the steps (in place or in a new array) and returns them. */
    double[] correct(double[] steps);
}
