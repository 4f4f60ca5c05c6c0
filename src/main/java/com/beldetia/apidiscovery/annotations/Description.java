package com.beldetia.apidiscovery.annotations;

import com.google.common.annotations.Beta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * User-facing description of a parametrized type, an enum constant or a parameter field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
@Beta()
public @interface Description {

  /** Short name for UI display and for lookups by name. */
  String shortName();

  /** User friendly name. */
  String name();

  /** Detailed description, e.g. for a tooltip. */
  String description();

}
