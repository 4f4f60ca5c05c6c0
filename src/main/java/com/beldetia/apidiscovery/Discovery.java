package com.beldetia.apidiscovery;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Creator;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.annotations.Parametrized;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.ServiceLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * API discovery utility.
 */
@Beta
public final class Discovery {

    private static final Log LOG = LogFactory.getLog(Discovery.class);

    private Discovery() {
    }

    /**
     * Wraps every provider that ServiceLoader finds for the interface, in discovery order. It
     * throws NoSuchElementException when there are none, so callers never get an empty list.
     */
    @Beta
    private static <T> List<InstanceWrapper<T>> listServices(Class<T> type) {
        ServiceLoader<T> loader = ServiceLoader.load(type);
        List<InstanceWrapper<T>> ret = new ArrayList<InstanceWrapper<T>>();

        for (T t : loader) {
            ret.add(new InstanceWrapper<T>(t));
        }

        if (ret.isEmpty()) {
            throw new NoSuchElementException("No implementation found for " + type.getName());
        }

        return ImmutableList.copyOf(ret);
    }

    /**
     * List services, enum constants, or instantiate the single constructor for nullary constructors.
     *
     * @param <T>       client object type
     * @param type      client object class
     * @return          list of detected services, or List with single member;
     *                  the singleton list contains retrieved enum constant or instance of object by calling
     *                  nullary constructor, depending on parameter type;
     *                  <code>@throws IllegalArgument</code> exception if no nullary constructor is available
     */
    @Beta
    public static <T> List<InstanceWrapper<T>> listInstances(Class<T> type) {
        // An interface can only be resolved through ServiceLoader. An interface with no registered
        // provider fails here instead of returning an empty list.
        if (type.isInterface()) {
            return listServices(type);
        }

        if (type.isEnum()) {
            T[] consts = type.getEnumConstants();

            // getEnumConstants can return null. An enum without constants is rejected, so the
            // returned list is never empty.
            if (consts == null || consts.length == 0) {
                throw new IllegalArgumentException("Enum type " + type + " does not declare constants");
            }

            List<InstanceWrapper<T>> ret = new ArrayList<InstanceWrapper<T>>();

            for (T t : consts) {
                ret.add(new InstanceWrapper<T>(t));
            }

            return ImmutableList.copyOf(ret);
        } else {
            Constructor<T> c;
            try {
                // getConstructor finds only a public no-arg constructor. Abstract classes get past
                // this point and fail below with InstantiationException.
                c = type.getConstructor();
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("Nullary constructor not found for " + type, e);
            }

            try {
                // A new instance is created on every call, so repeated lookups of a plain class
                // never share state.
                return ImmutableList.of(new InstanceWrapper<T>(c.newInstance()));
            } catch (InstantiationException e) {
                throw new IllegalArgumentException("Error invoking nullary constructor of " + type, e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Error invoking nullary constructor of " + type, e);
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException("Error invoking nullary constructor of " + type, e);
            }
        }
    }

    /**
     * Looks up target instance of given type with a short name. Optional.absent marks failure to find instance with
     * the given short name
     *
     * @param type          target instance class (interface or object)
     * @param shortName     short name of target object
     * @param <T>           type of target object
     * @return              target instance optional
     */
    public static <T> Optional<InstanceWrapper<T>> selectInstance(Class<T> type, String shortName) {
        // A null short name is rejected before any instance is created. If several instances share
        // a short name, the first in list order wins.
        Preconditions.checkNotNull(shortName);
        List<InstanceWrapper<T>> instances = listInstances(type);
        for (InstanceWrapper<T> instance : instances) {
            if (shortName.equals(instance.getShortName())) {
                return Optional.of(instance);
            }
        }

        return Optional.absent();
    }

    /**
     * Checks if object is parametrized
     *
     * @param o     object
     * @return      true on parametrized objects
     */
    @Beta
    public static boolean isParametrized(Object o) {
        return o.getClass().isAnnotationPresent(Parametrized.class);
    }

    /**
     * Looks up parameters for a parametrized object
     *
     * @param o     object to examine
     * @return      List of parameter wrappers
     */
    @Beta
    public static List<ParameterWrapper> listParameters(Object o) {
        if (!o.getClass().isAnnotationPresent(Parametrized.class)) {
            throw new IllegalArgumentException("Parameter type " + o.getClass().getName() + " is not parametrized");
        }

        // The parameterSetMode of the runtime class applies to every parameter field, including
        // inherited ones. A superclass's own Parametrized annotation is not consulted.
        Parametrized parametrizedAnnotation = o.getClass().getAnnotation(Parametrized.class);

        ArrayList<ParameterWrapper> ret = new ArrayList<ParameterWrapper>();
        Class clazz = o.getClass();
        // Walks up to Object, so Parameter fields declared in superclasses are exposed too.
        while (clazz != null) {
            Field[] fields = clazz.getDeclaredFields();

            for (Field f : fields) {
                if (f.isAnnotationPresent(Parameter.class)) {
                    ParameterWrapper w = new ParameterWrapper(parametrizedAnnotation.parameterSetMode(), o, f);
                    ret.add(w);
                }
            }
            clazz = clazz.getSuperclass();
        }

        // A Parametrized class without any Parameter field is rejected, so the result is never
        // empty.
        if (ret.isEmpty()) {
            throw new IllegalArgumentException("No parameters found in " + o.getClass());
        }

        // Sorts ascending by the Parameter order value, for example orders 2, 0, 1 become 0, 1, 2.
        // The sort is stable, so fields with equal order keep their collection order.
        Collections.sort(ret, new Comparator<ParameterWrapper>() {
            @Override
            public int compare(ParameterWrapper o1, ParameterWrapper o2) {
                return o1.getOrder() - o2.getOrder();
            }
        });

        return ImmutableList.copyOf(ret);
    }

    /**
     * Helper method to collect annotation of a class.
     *
     * @param annotationClass   class of annotation to retrieve
     * @param clazz             target class to use
     * @param <T>               type of annotation
     * @return                  target annotation
     *
     * @throws IllegalArgumentException if annotation is not available
     */
    @Beta
    public static <T extends Annotation> T getAnnotationForClass(Class<T> annotationClass, Class<?> clazz) {
        T annotation = clazz.getAnnotation(annotationClass);

        if (annotation == null) {
            throw new IllegalArgumentException("No " + annotationClass.getName() + " annotation for class " + clazz.getName());
        }

        return annotation;
    }

    /**
     * Looks up annotation of an object (instance or enum)
     *
     * @param annotationClass               annotation class to look up
     * @param o                             object
     * @param <T>                           annotation type
     * @return      annotation, or absent
     */
    @Beta
    public static <T extends Annotation> Optional<T> getAnnotationIfPresent(Class<T> annotationClass, Object o) {
        // An enum constant's annotation sits on its public static field, not on the enum class, so
        // the field is looked up by the constant's name.
        if (Enum.class.isAssignableFrom(o.getClass())) {
            try {
                T annotation = o.getClass().getField(((Enum) o).name()).getAnnotation(annotationClass);
                return Optional.fromNullable(annotation);
            } catch (Exception e) {
                throw new IllegalArgumentException("Internal error", e);
            }
        } else {
            T annotation = o.getClass().getAnnotation(annotationClass);
            return Optional.fromNullable(annotation);
        }
    }

    /**
     * Returns annotation of given object (enum or instance)
     *
     * @param annotationClass           class of annotation
     * @param o                         object
     * @param <T>                       type of annotation
     * @return                          annotation
     * @throws IllegalArgumentException if annotation is not available
     */
    @Beta
    public static <T extends Annotation> T getAnnotation(Class<T> annotationClass, Object o) {
        Optional<T> annotation = getAnnotationIfPresent(annotationClass, o);

        if (annotation.isPresent()) {
            return annotation.get();
        }

        throw new IllegalArgumentException("No " + annotationClass.getName() + " annotation for " + o + " (" + o.getClass().getName() + ")");
    }

    /**
     * Retrieves description annotation of an object
     *
     * @param o     object
     * @return      description
     */
    @Beta
    public static Description getDescriptionAnnotation(Object o) {
        return getAnnotation(Description.class, o);
    }

    /**
     * Finds all methods of a constructor object that can produce an instance of given target class.
     *
     * @param o                Any object
     * @param targetType       Target type, should be a superclass of wrapped class
     * @param <T>              Target type
     * @return                 described list of constructors, sorted by creator method order annotation
     */
    @Beta
    public static <T> List<CreatorWrapper<T>> listCreators(Object o, Class<T> targetType) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Construct for source " + o.toString() + " with target type " + targetType.getName());
        }

        List<CreatorWrapper<T>> ret = new ArrayList<CreatorWrapper<T>>();

        // getMethods returns only public methods, including inherited ones, so non-public creators
        // are never found.
        Method[] methods = o.getClass().getMethods();

        for (Method m : methods) {

            if (LOG.isTraceEnabled()) {
                LOG.trace("Checking method " + m.toString());
            }

            // check annotation
            if (!m.isAnnotationPresent(Creator.class)) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("  Creator annotation not present");
                }
                continue;
            }

            // check return type
            if (!targetType.isAssignableFrom(m.getReturnType())) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("  Return type is not compatible; skip");
                }
                continue;
            }

            // check parameter types
            Class<?>[] params = m.getParameterTypes();
            // A creator must take exactly one argument, which is the value the creator receives.
            if (params.length != 1) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("  Param count is " + params.length + "; expected 1; skip");
                }
                continue;
            }
            Class paramType = params[0];

            // one creator for each available instance of the parameter type
            List<InstanceWrapper<?>> instances = listInstances(paramType);
            for (InstanceWrapper wrapper : instances) {
                ret.add(new CreatorWrapper(o, m, wrapper.get()));
            }
        }

        // Creators are sorted ascending by order. The sort is stable, so creators sharing a method
        // keep their instance order.
        Collections.sort(ret, new Comparator<CreatorWrapper<T>>() {
            @Override
            public int compare(CreatorWrapper<T> o1, CreatorWrapper<T> o2) {
                return o1.getOrder() - o2.getOrder();
            }
        });

        return ImmutableList.copyOf(ret);
    }

    /**
     * Looks up builder instance for object
     *
     * @param o                 source object
     * @param <T>               source type, must be able to create builder that can produce source of mentioned type
     * @return                  two possible outcomes: 1) optional absent 2) initialized builder
     */
    @Beta
    @SuppressWarnings("unchecked")
    public static <T> Optional<ParameterBuilder<T>> initializeBuilderIfExists(T o) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Look up associated builder for " + o + " (" + o.getClass().getName() + ")");
        }

        // The lookup uses the runtime class of o, not the static type T.
        if (o.getClass().isAnnotationPresent(BuilderClass.class)) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Associated builder class exists.");
            }

            BuilderClass builderClass = o.getClass().getAnnotation(BuilderClass.class);

            if (LOG.isTraceEnabled()) {
                LOG.trace("Builder class: " + builderClass.builderClass().getName());
            }

            // A raw cast is needed because an annotation value cannot carry the generic parameter.
            Class<ParameterBuilder<T>> c = (Class<ParameterBuilder<T>>) (Class) builderClass.builderClass();
            ParameterBuilder<T> b;

            if (LOG.isTraceEnabled()) {
                LOG.trace("Instantiate builder class");
            }

            try {
                // instantiate
                b = c.getConstructor(o.getClass()).newInstance(o);
            } catch (InstantiationException e) {
                throw new IllegalArgumentException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(e);
            }

            return Optional.of(b);

        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("No associated builder exists.");
            }

            return Optional.absent();
        }

    }

}
