package beldetia.fixers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines metadata for fixing algorithms.
 */
@Retention( RetentionPolicy.RUNTIME)
public @interface FixerInfo {
    /**
     * Returns the name of the fixing algorithm.
     * 
     * @return the name of the fixing algorithm
     */
    String name() default "Unnamed";

    /**
     * Returns the short description of the fixing algorithm.
     * 
     * @return the short description of the fixing algorithm
     */
    String description() default  "No description";

    /**
     * Returns the action string token of the fixing algorithm. To be able to use the
     * algorithm directly in {@link beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader}
     * an empty string should not be returned.
     * 
     * @return the action string token
     */
    String actionStringToken() default "";

    /**
     * Gets the priority of the associated fixing algorithm. Algorithms with higher
     * priority are ordered first.
     * 
     * @return the priority of the associated fixing algorithm
     */
    int priority() default 50;
}
