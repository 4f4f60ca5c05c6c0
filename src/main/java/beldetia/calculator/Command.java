package beldetia.calculator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the calculate method of a calculator as command-line command(s). A method may serve
 * several commands: {@link #name()}, {@link #description()} and {@link #options()} are parallel
 * arrays, the options being the preset option text of each command (e.g. "n=13C c=false").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    /** The command group, a heading of the help text. */
    enum Group {
        ISOMERS, NMR, SOLUBILITY
    }

    /** The command names. */
    String[] name();

    /** The help text of each command. */
    String[] description() default {};

    /** The preset options of each command, empty for none. */
    String[] options() default {};

    /** An example of the command's arguments. */
    String example() default "";

    /**
     * No default, so every command must name the help heading it is listed under.
     */
    Group group();
}
