package beldetia.marvin.spi.addon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Marvin add-ons on the class path, found with {@link ServiceLoader}. An add-on that cannot be loaded
 * is logged and left out.
 */
public class DefaultAddonRegistry {

    private static final Logger LOG = Logger.getLogger(DefaultAddonRegistry.class.getName());

    private final boolean experimentalAllowed;

    /** @param experimentalAllowed whether experimental add-ons are included */
    public DefaultAddonRegistry(boolean experimentalAllowed) {
        this.experimentalAllowed = experimentalAllowed;
    }

    /** New instances of the add-ons, in class path order. */
    public Collection<MarvinAddon> getAddons() {
        Collection<MarvinAddon> list = new ArrayList<>();
        // Each call starts a new ServiceLoader, so the add-ons are instantiated again.
        Iterator<MarvinAddon> it = ServiceLoader.load(MarvinAddon.class).iterator();
        // Both hasNext and next can throw ServiceConfigurationError. Catching inside the loop
        // skips only the failing provider.
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                MarvinAddon a = it.next();
                // isExperimental is asked only after the add-on has been instantiated.
                if (experimentalAllowed || !a.isExperimental()) {
                    list.add(a);
                }
            } catch (ServiceConfigurationError e) {
                LOG.log(Level.WARNING, "Marvin add-on cannot be loaded", e);
            }
        }
        return list;
    }
}
