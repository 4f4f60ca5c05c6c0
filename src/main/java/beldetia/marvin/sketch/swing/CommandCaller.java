package beldetia.marvin.sketch.swing;

/**
 * The side of a sketch panel that commands consult before they change the structure.
 */
public interface CommandCaller {

    /** Whether valences are checked after edits. */
    boolean isValenceCheckEnabled();
}
