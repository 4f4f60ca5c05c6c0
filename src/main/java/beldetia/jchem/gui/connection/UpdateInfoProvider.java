package beldetia.jchem.gui.connection;

import beldetia.jchem.db.Updater;
import beldetia.jchem.file.ProgressWriter;

import javax.swing.SwingWorker;

/**
 * Provides information about updates.
 */
public class UpdateInfoProvider extends SwingWorker<Updater.UpdateInfo, Void> {

    private final Updater updater;
    private final ProgressWriter progressWriter;

    /**
     *
     * @param updater Updater to use for reading and performing updates
     * @param progressWriter will be used for displaying progress information
     */
    public UpdateInfoProvider(Updater updater, ProgressWriter progressWriter) {
        this.updater = updater;
        this.progressWriter = progressWriter;
    }

    /**
     * Delegates call to Updater and returns its result
     * @return same result as the user would get if directly called
     * beldetia.jchem.db.Updater.getNextUpdateInfo with the same parameters
     * @throws Exception
     */
    @Override
    protected Updater.UpdateInfo doInBackground() throws Exception {
        // Runs off the event thread. Its progress goes through the given writer, which must
        // marshal to the event thread itself.
        return updater.getNextUpdateInfo(progressWriter);
    }
}
