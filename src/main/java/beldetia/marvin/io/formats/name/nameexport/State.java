package beldetia.marvin.io.formats.name.nameexport;

/**
 * Options of the naming run of the current thread.
 */
public class State {

    /**
     * Each thread gets its own State on its first getState(), so concurrent naming runs never
     * share options.
     */
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    /** Only the numbering of the structure is wanted, not a complete name. */
    public boolean numberingOnly;

    /** The state of the current thread's naming run. */
    public static State getState() {
        return STATE.get();
    }
}
