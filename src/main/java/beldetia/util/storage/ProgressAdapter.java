package beldetia.util.storage;

/**
 * Receives the progress of a background loading; subclasses override the events they need.
 */
public abstract class ProgressAdapter {

    /** Called once the loading has finished. */
    public void progressFinished() {
    }
}
