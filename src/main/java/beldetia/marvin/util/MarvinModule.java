package beldetia.marvin.util;

import java.lang.reflect.Constructor;

/**
 * A part of the suite that is loaded by class name at run time, so that optional parts (charts,
 * exporters, dialogs, 3D cleaning) are needed only when used. A short name such as
 * {@code "sketch.swing.MTextBoxEditor"} is taken relative to the {@code beldetia.marvin} package.
 * Modules that take commands by name extend this class and implement {@link #modfunc(Object[])}.
 */
public abstract class MarvinModule {

    /**
     * The trailing dot makes "sketch.swing.MTextBoxEditor" into
     * "beldetia.marvin.sketch.swing.MTextBoxEditor".
     */
    private static final String PACKAGE_PREFIX = "beldetia.marvin.";

    /**
     * Runs a command of the module.
     * @param args the command name followed by its arguments
     * @return the command's result, or null
     */
    public abstract Object modfunc(Object[] args);

    /**
     * Creates a module with its no-argument constructor.
     * @param name the class name, full or relative to {@code beldetia.marvin}
     * @return the module, or null if it cannot be loaded
     */
    public static Object load(String name) {
        return load(name, null);
    }

    /**
     * Creates a module. If the class has a one-argument constructor that accepts the parent, it is
     * used; otherwise the no-argument constructor.
     * @param name the class name, full or relative to {@code beldetia.marvin}
     * @param parent the component the module works for, or null
     * @return the module, or null if it cannot be loaded (an error line is printed)
     */
    public static Object load(String name, Object parent) {
        try {
            Class<?> c = findClass(name);
            if (parent != null) {
                // Only public constructors are searched. The first one-argument constructor whose
                // parameter type accepts the parent is used. Its order among several matches is
                // not fixed by getConstructors.
                for (Constructor<?> k : c.getConstructors()) {
                    Class<?>[] types = k.getParameterTypes();
                    if (types.length == 1 && types[0].isInstance(parent)) {
                        // An exception thrown by the constructor arrives wrapped as a
                        // ReflectiveOperationException, so the result is null.
                        return k.newInstance(parent);
                    }
                }
            }
            // Without a matching constructor, the no-argument one is used. If that is absent too,
            // the NoSuchMethodException leads to null.
            return c.getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError ex) {
            System.err.println("Cannot load module " + name + ": " + ex);
            return null;
        }
    }

    /**
     * Creates a module for a viewer or sketcher component; the same as {@link #load(String, Object)}.
     * @param name the class name, full or relative to {@code beldetia.marvin}
     * @param parent the component the module works for, or null
     * @return the module, or null if it cannot be loaded
     */
    public static Object loadClass(String name, Object parent) {
        return load(name, parent);
    }

    private static Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            // The full name is tried first. The prefix is tried only when that class is not found,
            // so an existing full name wins.
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            return Class.forName(PACKAGE_PREFIX + name);
        }
    }
}
