package beldetia.checkers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for structure checker classes to provide certain metadata for
 * checker results.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckerInfo {

    /** Checker name. */
    String name() default "Unnamed";

    /** Menu name for re-checking results. */
    String localMenuName() default "Unnamed";

    /** Message to show if the checker has not detected any problem.*/
    String noErrorMessage() default "No problems found";

    /** Message to show if the checker has detected one problem. */
    String oneErrorMessage() default "problem found";

    /** Message to show if the checker has detected multiple problems. */
    String moreErrorMessage() default "problems found";

    /** Help text. */
    String helpText() default "";

    /** Description for this checker. */
    String description() default "No description";

    /** Path to the checker icon. */
    String iconPath() default "";

    /** Class that provides editing the error if it is possible. */
    String editorClassName() default "beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor";

    /**
     * Severity defaults to WARNING; error-level checkers set ERROR explicitly.
     */
    CheckerSeverity severity() default CheckerSeverity.WARNING;

    /**
     * Token used to pick a checker by name; it may hold comma-separated aliases.
     */
    String actionStringToken() default "";

}
