package beldetia.jchem.gui.connection;

import beldetia.jchem.db.Updater;

/**
 * Shows dialogs to the user.
 */
public interface UpdateMessageWriter {

    /**
     * Asks the user to confirm creating the new environment.
     */
    public boolean getNewEnvironmentConfirmation(String propTableName);

    /**
     * Tells the user the property table was created.
     */
    public void showNewEnvironmentCreatedMessage(String propTableName);

    /**
     * Returns true if the user chooses to perform the described update.
     */
    public boolean getProceedUpdateConfirmation(Updater.UpdateInfo updateInfo);
}
