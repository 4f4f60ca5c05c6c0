package beldetia.marvin;

import beldetia.common.util.BasicEnvironment;

import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class helps to create Mac OS X applications. It can be used, that one 
 * can add/remove PropertyChangeListener objects at the Mac OS X.
 *   
 * @see PropertyChangeListener
 * @see beldetia.natives.macosx.MacOSXApplicationBundle
 *
 */
public class OSXHelper {
    private static String bundleClassName = "beldetia.natives.macosx.MacOSXApplicationBundle";
    /**
     * Static, so the bundle class is looked up at most once per JVM. appbundle is per instance.
     */
    private static Class<?> bundleClass = null;
    private Object appbundle = null;

    /**
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    private OSXHelper() throws ClassNotFoundException,
                       IllegalAccessException,
                       InstantiationException {
        // The class is loaded by name through reflection, so this class compiles and loads even
        // where the native bundle class is not on the classpath.
        if (bundleClass == null) {
            // Throws ClassNotFoundException when the bundle class is missing; the exception
            // reaches getNewInstance's caller.
            bundleClass = Class.forName(bundleClassName);
        }
        appbundle = bundleClass.newInstance();
    }

    /**
     * Registers a PropertyChangeListener object on the application bundle.
     * 
     * @param listener
     * @return true if the listener is added, otherwise false.
     * @see PropertyChangeListener
     */
    public boolean addListener(PropertyChangeListener listener) {
        // Returns false after dispose. Reflection failures are swallowed and also give false.
        if (appbundle != null) {
            try {
                // The method is looked up on every call by name and by the PropertyChangeListener
                // parameter type.
                Method m = bundleClass.getMethod("addPropertyChangeListener", PropertyChangeListener.class);
                m.invoke(appbundle, listener);
                return true;
            } catch (NoSuchMethodException e) {}
              catch (IllegalAccessException e) {}
              catch (InvocationTargetException e) {}
        }
        return false;
    }
    
    /**
     * Removes the PropertyChangeListener object from the listener collection.
     * 
     * @param listener
     * @return true if the listener is removed, otherwise false.
     * @see PropertyChangeListener
     */
    public boolean removeListener(PropertyChangeListener listener) {
        // Same rules as addListener: false after dispose or on any reflection failure.
        if ((bundleClass != null) && (appbundle != null)) {
            try {
                Method m = bundleClass.getMethod("removePropertyChangeListener", PropertyChangeListener.class);
                m.invoke(appbundle, listener);
                return true;
            } catch (NoSuchMethodException e) {}
              catch (IllegalAccessException e) {}
              catch (InvocationTargetException e) {}
        }
        return false;
    }

    /**
     * @return a new OSXHelper object, if the current OS is Mac OS X.
     * @throws ClassNotFoundException If the beldetia.natives.macosx.MacOSXApplicationBundle
     *         class is not found.
     * @throws IllegalAccessException
     * @throws InstantiationException If the OS is not Mac OS X, or the system 
     *         could not create the object of beldetia.natives.macosx.MacOSXApplicationBundle
     */
    public static OSXHelper getNewInstance() throws 
                        ClassNotFoundException,
                        IllegalAccessException,
                        InstantiationException {
        // On other platforms this throws InstantiationException instead of returning null, so
        // callers must catch it.
        if (BasicEnvironment.isMacOs()) {
            return new OSXHelper();
        } else {
            throw new InstantiationException("Not Mac OS X platform.");
        }
    }

    public void dispose() {
        // Drops only the bundle object; the static class reference is kept.
        appbundle = null;
    }
}
