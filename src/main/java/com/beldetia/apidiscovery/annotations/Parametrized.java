package com.beldetia.apidiscovery.annotations;

import com.beldetia.apidiscovery.ParameterSetMode;
import com.google.common.annotations.Beta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks parametrized objects. (Must be applied to all classes on the path to
 * the parameters.)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Beta()
public @interface Parametrized {

  /**
   * Applies to the whole annotated class; when unset, parameters are set through setter methods.
   */
  ParameterSetMode parameterSetMode() default ParameterSetMode.SETTERMETHOD;

}
