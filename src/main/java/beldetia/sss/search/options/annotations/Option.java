package beldetia.sss.search.options.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a search option field and gives its name in option strings ("name:value").
 * The converter turns the text value into the field value and back; the implication is run
 * after the value is set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Option {

    /**
     * This is the key before the colon. Annotation members cannot default to null, so Object.class
     * below means the default converter or no implication.
     */
    String name();

    /** A {@link beldetia.sss.search.options.converter.OptionConverter} class, Object for the default. */
    Class<?> converter() default Object.class;

    /** An {@link beldetia.sss.search.options.implication.OptionImplication} class, Object for none. */
    Class<?> implication() default Object.class;

    /** A deprecated alias: accepted when set, never written. */
    boolean deprecated() default false;
}
