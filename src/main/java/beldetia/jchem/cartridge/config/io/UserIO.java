package beldetia.jchem.cartridge.config.io;

import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.install.InstallationStatus;

import java.io.IOException;
import java.util.List;

/**
 * Feedback to and queries of the person running an install, upgrade or configuration step.
 * {@link CmdLineUserIO} talks to a terminal; {@link PropertiesUserIO} answers from a file for
 * unattended runs.
 */
public interface UserIO {

    /** Kind of a message shown to the user. */
    enum MessageType {
        /**
         * These are the kinds of message passed to displayMessage.
         */
        INFO, WARNING, ERROR
    }

    /** Asks for a password; the answer is stored as the parameter's user input. */
    void queryPassword(ConfigurationParameter password) throws IOException;

    /** Asks for the value of a parameter until an allowed value is given. */
    void queryParameterValue(ConfigurationParameter p) throws IOException;

    /** Asks a yes/no question; true when the answer is yes. */
    boolean promptForYesNo(ConfigurationParameter pp) throws IOException;

    /**
     * Shows a message of the given kind. The wording comes entirely from the caller.
     */
    void displayMessage(MessageType messageType, String message);

    /** Lists what the user has entered so far (passwords excluded). */
    void displayUserInput(String message);

    /** Tells that an operation ended and lists the tasks left to be done by hand. */
    void displayStatusMessage(String opname, List<String> manualTasks);

    /** Tells how an operation ended. */
    void displayStatusMessage(String opname, InstallationStatus status);

    /**
     * Shows a failure that ended the run.
     */
    void displayError(Throwable throwable);

    /**
     * Pauses until the user chooses to go on.
     */
    void waitForUserToContinue() throws IOException;
}
