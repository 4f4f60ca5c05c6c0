package beldetia.jchem.cartridge.util.probe;

/**
 * Counts events while active; end() returns the count and resets it to zero for the next start.
 */
public class CountProbe implements Probe {

    private String name;
    private boolean active;
    private long count;
    
    /**
     * Creates a new probe.
     * 
     * @param enclosingClass the enclosing class.
     * @param name the name of the probe.
     */
    public CountProbe(Class<?> enclosingClass, String name) {
        this.name = Probes.getName(enclosingClass, name);
        // The probe registers itself with the shared Probes instance when it is constructed.
        Probes.getInstance().add(this);
    }
    
    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void start() {
        // start() cannot be nested; a second start before end() throws.
        if (active) {
            throw new IllegalStateException("Already active");
        }
        active = true;
    }

    @Override
    public Object end() {
        active = false;
        long cnt = count;
        count = 0;
        return new Long(cnt);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Increments the count.
     * <br>
     * This method is not synchronized; concurrent updates may be lost.
     */
    public void count() {
        // Counting is not gated on active, so counts made while inactive are still returned by the
        // next end().
        count++;
    }

    @Override
    public String toString() {
        return "CountProbe [name=" + name + ", active=" + active + ", count=" + count + "]";
    }
}
