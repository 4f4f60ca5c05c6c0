package beldetia.checkers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  Marks a field as a persistent property.
 *
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Persistent {
	/**
	 *
	 * @return the alias of this property
	 */
	String alias() default "";

	/**
	 * @return the format string of this property
	 */
	String format() default "";
}
