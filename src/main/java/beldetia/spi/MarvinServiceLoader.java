package beldetia.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the implementations of a service interface that are registered on the class path under
 * {@code META-INF/services}, so that optional parts (IUPAC numbering, Chemical Terms, status bar
 * components) join the program only when they are present.
 */
public final class MarvinServiceLoader {

    private static final Logger LOGGER = Logger.getLogger(MarvinServiceLoader.class.getName());

    private MarvinServiceLoader() {
    }

    /**
     * Creates every registered implementation of a service; one that cannot be created is logged
     * and skipped.
     * @param service the service interface
     * @return the implementations, in class path order; empty if there is none
     */
    public static <T> List<T> loadService(Class<T> service) {
        // Failures are logged by default.
        return loadService(service, true);
    }

    /**
     * Creates every registered implementation of a service.
     * @param service the service interface
     * @param logErrors whether an implementation that cannot be created is logged
     * @return the implementations, in class path order; empty if there is none
     */
    public static <T> List<T> loadService(Class<T> service, boolean logErrors) {
        List<T> list = new ArrayList<T>();
        // ServiceLoader's iterator is lazy, and both hasNext and next can throw
        // ServiceConfigurationError. Both calls therefore sit inside the try, so a broken provider
        // is skipped and the loop goes on to the next one.
        java.util.Iterator<T> it = ServiceLoader.load(service).iterator();
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                list.add(it.next());
            } catch (ServiceConfigurationError e) {
                if (logErrors) {
                    LOGGER.log(Level.WARNING, "Cannot load a " + service.getName() + " service", e);
                }
            }
        }
        return list;
    }
}
