package com.beldetia.alchemist.configbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for {@link Item} classes declaring property names that describe
 * the persistent form of the {@link Item}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistentProperties {

	/**
	 * By default the array holds a single empty string rather than being empty.
	 */
	String[] keys() default "";

}
