package beldetia.formats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the output format of an export options class ({@link GeneralExportOptions}); the
 * options of its {@link FormatOption} fields are joined with {@link #separator()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Format {
    /** The format name, e.g. "mol". */
    String name();

    /** The text between two options in the format string. */
    String separator() default ",";
}
