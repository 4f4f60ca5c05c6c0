package beldetia.marvin.services.localservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a local service method a short name and its parameters names; the local service editor
 * proposes them as the alias of the service and of its arguments.
 * <pre>
 * &#64;Alias(name = "addNumbers", params = {"a", "b"})
 * public Integer add(Integer a, Integer b) { ... }
 * </pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Alias {

    /** The alias of the service. */
    String name();

    /** The aliases of the parameters, in order. */
    String[] params() default {};
}
