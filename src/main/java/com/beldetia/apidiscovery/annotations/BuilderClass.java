package com.beldetia.apidiscovery.annotations;

import com.google.common.annotations.Beta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the builder of an immutable class; the builder has a public constructor taking an instance.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Beta()
public @interface BuilderClass {

  /**
   * The builder type. The builder must have a public constructor that takes an instance of the
   * annotated class.
   */
  Class<?> builderClass();

}
