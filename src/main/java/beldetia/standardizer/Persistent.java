package beldetia.standardizer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a standardizer action (or checker) that belongs to its saved configuration.
 * The configuration writer stores the field under {@link #alias()} (the field name when empty), and
 * molecule-valued fields in the given {@link #format()} (for example {@code "base64:gzip:mrv"}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Persistent {
    /** Name of the attribute the value is stored under; the field name when empty. */
    String alias() default "";

    /** Molecule format of molecule-valued fields; empty for plain values. */
    String format() default "";
}
