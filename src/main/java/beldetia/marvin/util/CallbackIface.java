package beldetia.marvin.util;

/**
 * A component that can be called back by name with an argument (used by dynamically loaded
 * modules).
 */
public interface CallbackIface {

    /**
     * Handles the named call.
     *
     * @return the result of the call, or null if it has none
     */
    Object callback(String name, Object arg);
}
