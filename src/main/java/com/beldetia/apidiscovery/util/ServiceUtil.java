package com.beldetia.apidiscovery.util;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the implementation of a service interface registered on the class path
 * (META-INF/services/&lt;interface name&gt;), so that an API does not depend on the package that
 * implements it.
 */
public final class ServiceUtil {

    private ServiceUtil() {
    }

    /**
     * Creates the first registered implementation of the service.
     *
     * @param service  the service interface
     * @param required whether a missing implementation is an error
     * @return the implementation; null if there is none and it is not required
     * @throws IllegalStateException if a required service has no implementation
     */
    public static <T> T loadService(Class<T> service, boolean required) {
        Iterator<T> it = ServiceLoader.load(service, ServiceUtil.class.getClassLoader()).iterator();
        if (it.hasNext()) {
            return it.next();
        }
        if (required) {
            throw new IllegalStateException("No implementation of " + service.getName() + " is registered.");
        }
        return null;
    }
}
