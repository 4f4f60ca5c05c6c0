package beldetia.formats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an export options class as a format option. A boolean field adds
 * {@link #string()} when true; any other field adds {@code String.format(string(), value)} when
 * not null. Options are written in ascending {@link #order()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FormatOption {
    String name();

    /**
     * For non-boolean fields this is a String.format pattern, so a literal percent sign must be
     * written "%%".
     */
    String string();

    /**
     * Options with equal order keep the order in which they were collected.
     */
    int order() default 0;

    String description() default "";
}
