package com.beldetia.alchemist.framework.application;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates {@link Feature} instances dynamically.
 *
 * This is a helper class for creating Features without knowing their exact
 * class type.
 */
public final class FeatureFactory {

    /**
     * This is the class name of the action support feature.
     */
    public static final String ACTION_SUPPORT_FEATURE_CLASS_NAME = "com.beldetia.alchemist.framework.features.actionsupport.ActionSupport";
    /**
     * This is the class name of the customizer feature.
     */
    public static final String CUSTOMIZER_FEATURE_CLASS_NAME = "com.beldetia.alchemist.framework.features.customizer.Customizer";
    /**
     * This is the class name of the filesupport feature.
     */
    public static final String FILE_SUPPORT_FEATURE_CLASS_NAME = "com.beldetia.alchemist.framework.features.filesupport.FileSupport";
    /**
     * This is the class name of the workflow feature.
     */
    public static final String WORKFLOW_FEATURE_CLASS_NAME = "com.beldetia.alchemist.framework.features.workflow.Workflow";
    /**
     * This is the class name of the persistence feature.
     */
    public static final String PERSISTENCE_FEATURE_CLASS_NAME = "com.beldetia.alchemist.framework.features.persistence.Persistence";

    /**
     * Creates a new feature instance with a default constructor.
     *
     * @param featureClass the feature class to instantiate
     * @return the feature instance
     * @throws java.lang.IllegalArgumentException If instantiation utility
     * creates an exception. These exceptions are all caught and merged for
     * convenient use.
     */
    public static Feature createFeature(Class<? extends Feature> featureClass)
            throws IllegalArgumentException {
        try {
            // An empty argument array looks up the public no-argument constructor.
            return createFeature(featureClass, new Object[0]);
        } catch (SecurityException e) {
            throw new IllegalArgumentException(e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a new feature, by looking for a constructor with
     * {@link Application} argument type. If none found or invocation fails
     * then the exception is merged to {@link IllegalArgumentException}.
     *
     * @param featureClass the feature class to instantiate
     * @param application application reference
     * @return the feature instance
     * @throws java.lang.IllegalArgumentException If instantiation utility
     * creates an exception. These exceptions are all caught and merged for
     * convenient use.
     */
    public static Feature createFeature(
            Class<? extends Feature> featureClass, Application application)
            throws IllegalArgumentException {
        try {
            // The exact runtime class of the application must match the constructor parameter, so
            // a subclass of Application does not match a constructor declared with Application.
            return createFeature(featureClass, new Object[]{application});
        } catch (SecurityException e) {
            throw new IllegalArgumentException(e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a new feature instance with any argument types.
     *
     * @param featureClass the feature class to instantiate
     * @param arguments the arguments to instantiate, types are matched to
     * constructor arguments
     * @return the feature created
     * @throws InstantiationException if the class is abstract
     * @throws IllegalAccessException if the target constructor is not
     * accessible
     * @throws InvocationTargetException if the constructor throws an exception
     * @throws SecurityException when security manager blocks the access to
     * constructors
     * @throws NoSuchMethodException when no public constructor matches the
     * given argument types
     */
    public static Feature createFeature(
            Class<? extends Feature> featureClass, Object... arguments)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException {
        Constructor<? extends Feature> constructor = null;
        List<Class<?>> parameterTypeList = new ArrayList<Class<?>>();
        for (Object arg : arguments) {
            // Types come from the runtime class of each value: a null argument throws
            // NullPointerException, and primitive or supertype parameters never match.
            parameterTypeList.add(arg.getClass());
        }
        // getConstructor finds only public constructors with exactly these parameter types.
        constructor = featureClass.getConstructor(parameterTypeList.toArray(new Class<?>[parameterTypeList.size()]));
        return constructor.newInstance(arguments);
    }

    /**
     * Looks up a {@link Feature} class by name using this class' classloader.
     * Class loading or casting errors are caught and null returned.
     *
     * @param className scanned for feature class
     * @return the loaded class or null (class cast or class not found
     * exception)
     */
    public static Class<? extends Feature> getFeatureClass(String className) {
        return getFeatureClass(className, FeatureFactory.class.getClassLoader());
    }

    /**
     * Returns a {@link Feature} class instance which can be used for creating
     * new {@link Feature} instances of this specified class.
     *
     * @param className scanned for feature class
     * @param loader the classloader to use
     * @return the loaded class or null (class cast or class not found
     * exception)
     */
    public static Class<? extends Feature> getFeatureClass(String className,
            ClassLoader loader) {
        Class<? extends Feature> featureClass = null;
        try {
            // Passing false means the class is loaded without static initialization. The cast is
            // unchecked, so a class that is not a Feature is not caught here and only fails later,
            // when it is used.
            featureClass = (Class<? extends Feature>) Class.forName(
                    className, false, loader);
        } catch (ClassNotFoundException e) {
        } catch (ClassCastException e) {
        }
        return featureClass;
    }

    /**
     * Forbids instantiation.
     */
    private FeatureFactory() {
    }
}
