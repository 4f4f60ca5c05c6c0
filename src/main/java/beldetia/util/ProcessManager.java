package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;

/**
 * Runs an outside program (started at construction) and collects its standard output and error.
 */
public class ProcessManager {

    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    private final DefaultExecuteResultHandler result = new DefaultExecuteResultHandler();
    /**
     * With an infinite timeout the watchdog never kills on its own. It is kept only for
     * destroyProcess() in waitFor().
     */
    private final ExecuteWatchdog watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);

    /**
     * Starts the program.
     * @throws IOException if it cannot be started
     */
    public ProcessManager(CommandLine commandLine) throws IOException {
        DefaultExecutor executor = new DefaultExecutor();
        executor.setStreamHandler(new PumpStreamHandler(stdout, stderr));
        executor.setWatchdog(watchdog);
        // null turns off exit value checking, so a non-zero exit is reported as an exit value, not
        // as a failure.
        executor.setExitValues(null);
        // The asynchronous form returns at once, and the end of the program is recorded in result.
        executor.execute(commandLine, result);
    }

    /**
     * Waits for the program to end; kills it when the time is up.
     * @param timeout milliseconds
     * @return the exit value, or null if the program was killed
     */
    public Integer waitFor(long timeout) throws InterruptedException {
        result.waitFor(timeout);
        if (!result.hasResult()) {
            watchdog.destroyProcess();
            // Waits until the killed process is reported ended.
            result.waitFor();
            return null;
        }
        return result.getExitValue();
    }

    /** What the program wrote to its standard output so far. */
    public String getStdout() {
        // Decoded with the platform charset. While the program runs, the text can stop in the
        // middle of its output.
        return new String(stdout.toByteArray(), Charset.defaultCharset());
    }

    /** What the program wrote to its standard error so far. */
    public String getStderr() {
        return new String(stderr.toByteArray(), Charset.defaultCharset());
    }
}
