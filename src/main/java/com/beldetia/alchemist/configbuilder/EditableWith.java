package com.beldetia.alchemist.configbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines class of {@link Editor}
 * instance able to provide editor for subclasses of {@link Item}.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target (ElementType.TYPE)
public @interface EditableWith {

	// The editor class is built by reflection with its no-argument constructor.
	Class<? extends Editor<? extends Item>> editor();
	
}
