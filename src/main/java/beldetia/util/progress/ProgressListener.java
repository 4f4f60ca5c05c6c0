package beldetia.util.progress;

/**
 * A ProgressListener is notified of changes in progress.
 *
 */
public interface ProgressListener extends Listener <ProgressEventObject>
{
    /**
     * Called when the object fires an event.
     */
    void handleEvent(ProgressEventObject e);
}
