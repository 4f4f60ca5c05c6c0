package beldetia.calculator;

import java.util.List;

/**
 * A calculation on input data of type {@code T} giving a result of type {@code R}, with an input
 * check and a licence query.
 */
public interface Calculator<T, R> {

    /**
     * Checks the input data.
     *
     * @param data input data
     * @return the errors found, empty if the data can be calculated
     */
    List<CalculatorInputValidator.CalculatorError> check(T data);

    /**
     * Calculates the result for the input data.
     *
     * @param data input data
     * @return the result
     * @throws IllegalArgumentException if the data cannot be calculated
     */
    R calculate(T data) throws IllegalArgumentException;

    /** Returns true if the calculation is licensed in the current licence environment. */
    boolean isLicensed();

    /** Sets the licence environment used by {@link #isLicensed()}. */
    void setLicenseEnvironment(String env);

    /** The formatter that writes the results of the calculator as text. */
    default CalculatorFormatter getFormatter() {
        // A new formatter is returned on every call; calculators with their own result types
        // override this.
        return new CalculatorFormatter();
    }
}
