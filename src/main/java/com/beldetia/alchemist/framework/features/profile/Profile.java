/*
 * Runtime-retained marker annotation for types; it has no attributes, so only its presence can be
 * checked through reflection.
 */
package com.beldetia.alchemist.framework.features.profile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Profile {
}
