package beldetia.calculations;

/**
 * A calculation could not be carried out on the given input (e.g. a structure the method is not
 * defined for).
 */
public class CalculationException extends Exception {

    /**
     * Checked, so callers of a throwing calculation must catch or declare it.
     */
    public CalculationException(String message) {
        super(message);
    }
}
