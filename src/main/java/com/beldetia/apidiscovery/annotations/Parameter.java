/*
 * Runtime-visible field annotation with a required order value and optional double and long
 * bounds. By default each range stays open: infinities, or the full long range.
 */
package com.beldetia.apidiscovery.annotations;

import com.google.common.annotations.Beta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker for parameter fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Beta()
public @interface Parameter {

  int order();
  double minDouble() default Double.NEGATIVE_INFINITY;
  double maxDouble() default Double.POSITIVE_INFINITY;
  long minLong() default Long.MIN_VALUE;
  long maxLong() default Long.MAX_VALUE;

}
