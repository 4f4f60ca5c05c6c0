package beldetia.calculator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a calculator option: on a builder field it names the command-line option that sets it
 * ({@link #name()}, {@link #shortName()}), on an enum constant the value text that selects it, on
 * a calculator class the description of its options.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Parameter {

    /** The long option name, or the value text of an enum constant. */
    String name() default "";

    /** The one-letter option name. */
    String shortName() default "";

    /** The help text. */
    String description() default "";
}
