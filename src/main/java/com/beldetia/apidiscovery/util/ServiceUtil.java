package com.beldetia.apidiscovery.util;

import com.google.common.annotations.Beta;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Finds the implementation of a service interface: a provider registered for
 * {@link ServiceLoader}, else the class named after the interface with an "Impl" suffix in the
 * interface's package (e.g. {@code ConstructCfpGeneratorImpl} for
 * {@code CfpParameters.ConstructCfpGenerator}), made by its no-argument constructor.
 */
@Beta
public final class ServiceUtil {

    private ServiceUtil() {
    }

    /**
     * The service implementation.
     *
     * @param required whether a missing implementation is an error
     * @return the implementation, or null if there is none and it is not required
     * @throws IllegalStateException if a required implementation is missing or cannot be made
     */
    public static <T> T loadService(Class<T> service, boolean required) {
        try {
            // The first registered provider wins, and any further ones are ignored.
            Iterator<T> it = ServiceLoader.load(service).iterator();
            if (it.hasNext()) {
                return it.next();
            }
        } catch (ServiceConfigurationError e) {
            // a service type that is not public cannot be loaded by ServiceLoader: use the name
        }
        // The simple name drops any enclosing type, so the Impl of a nested interface is looked up
        // as a top-level class of the package.
        String name = service.getPackageName() + "." + service.getSimpleName() + "Impl";
        try {
            // asSubclass throws ClassCastException if the class does not implement the service,
            // and that counts as no implementation.
            Class<? extends T> c = Class.forName(name, true, service.getClassLoader()).asSubclass(service);
            Constructor<? extends T> k = c.getDeclaredConstructor();
            // This lets a non-public no-argument constructor be used.
            k.setAccessible(true);
            return k.newInstance();
        } catch (ClassNotFoundException | ClassCastException e) {
            if (required) {
                throw new IllegalStateException("No implementation of " + service.getName() + " is available.", e);
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + name + ": " + e, e);
        }
    }
}
