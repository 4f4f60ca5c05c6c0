package beldetia.standardizer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a standardizer action class: its display name, the action string and XML tokens that
 * select it (several tokens separated by commas, the first one is the preferred one), its icon,
 * editor, tags and licence. {@link StandardizerActionDescriptor} reads it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StandardizerActionInfo {
    /** Licence value of actions that run without the Standardizer licence. */
    String NO_LICENSE = "no license";

    String name() default "";

    String description() default "";

    /** Comma separated action string tokens, e.g. {@code "addexplicith,hydrogenize"}. */
    String actionStringToken() default "";

    /** Comma separated XML element names, e.g. {@code "UnmapReaction,Unmap"}. */
    String xmlToken() default "";

    String iconPath() default "";

    String editorClassName() default "";

    /** Comma separated tags grouping the action in the user interface. */
    String tags() default "";

    String helpText() default "";

    /** Product licence the action needs; {@value #NO_LICENSE} if none. */
    String license() default "Standardizer";
}
