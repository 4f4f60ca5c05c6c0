package beldetia.calculator;

/**
 * Builds a configured calculator; the options are set on the builder (its {@link Parameter}
 * fields) before {@link #build()}.
 *
 * @param <T> the calculator type
 */
public interface CalculatorBuilder<T> {

    /** Sets the logger that reports the molecules the calculator rejects. */
    CalculatorBuilder<T> setLogger(CalculatorLogger logger);

    /** Creates the calculator with the options set. */
    T build();
}
