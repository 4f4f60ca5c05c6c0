package beldetia.marvin.uif.action.manager;

/**
 * An action with a set of values to choose from (shown as a drop-down or a submenu of choices).
 */
public interface EnumeratedAction<T> {

    /** The values offered. */
    T[] getValues();

    /** Performs the action with the chosen value. */
    void setValue(T value);
}
