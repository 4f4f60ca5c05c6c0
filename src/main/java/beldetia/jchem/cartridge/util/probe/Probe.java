package beldetia.jchem.cartridge.util.probe;

/**
 * A measuring point in the server's code (e.g. how many structures a search screens), switched
 * on for a profiling period by {@link #start()} and read by {@link #end()}.
 */
public interface Probe {

    /** The unique name, see {@link Probes#getName(Class, String)}. */
    String getName();

    /**
     * True between start() and end().
     */
    boolean isActive();

    void start();

    /** Switches the probe off and returns what it measured. */
    Object end();
}
