package beldetia.jchem.cartridge.util.probe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of the probes of the JChem Server, by name. Probes register themselves when they
 * are created.
 */
public class Probes {
    /**
     * Eagerly created, so all probes share one registry.
     */
    private static final Probes INSTANCE = new Probes();

    /**
     * The LinkedHashMap keeps registration order, which getAll() returns.
     */
    private final Map<String, Probe> probes = new LinkedHashMap<String, Probe>();

    private Probes() {
    }

    public static Probes getInstance() {
        return INSTANCE;
    }

    /** The name of a probe of a class, e.g. "MolSearchImpl.screen.count". */
    public static String getName(Class<?> enclosingClass, String name) {
        // Only the simple name is used, so equal class names in different packages collide, and
        // the second add() throws.
        return enclosingClass.getSimpleName() + "." + name;
    }

    /**
     * @throws IllegalArgumentException if a probe of the same name is registered already
     */
    public synchronized void add(Probe probe) {
        // The methods are synchronized because probes can register from any thread when they are
        // created.
        if (probes.containsKey(probe.getName())) {
            throw new IllegalArgumentException("Probe already registered: " + probe.getName());
        }
        probes.put(probe.getName(), probe);
    }

    /** The probe of the name, or null. */
    public synchronized Probe get(String name) {
        return probes.get(name);
    }

    public synchronized List<Probe> getAll() {
        // Returns a copy, so callers can iterate while probes are being registered.
        return new ArrayList<Probe>(probes.values());
    }
}
