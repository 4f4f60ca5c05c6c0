package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the checker error types that a fixer class repairs; the checker-fixer registry offers
 * the fixer for results of these types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Fixes {
    /**
     * No default, so every use must list its types explicitly.
     */
    StructureCheckerErrorType[] value();
}
