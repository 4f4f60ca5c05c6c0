package beldetia.jchem.gui.connection;

import beldetia.jchem.db.Updater;
import beldetia.jchem.file.ProgressWriter;

import javax.swing.SwingWorker;

/**
 * Performs updates with Updater
 */
public class UpdatePerformer extends SwingWorker<String, Void> {

    private final Updater updater;
    private final ProgressWriter progressWriter;

    /**
     *
     * @param updater Updater handling the involved database.
     * @param progressWriter will be used for displaying progress information
     */
    public UpdatePerformer(Updater updater, ProgressWriter progressWriter) {
        this.updater = updater;
        this.progressWriter = progressWriter;
    }

    @Override
    protected String doInBackground() throws Exception {
        // Runs off the event thread. It returns whatever string the updater gives for the current
        // update.
        return updater.performCurrentUpdate(progressWriter);
    }
}
