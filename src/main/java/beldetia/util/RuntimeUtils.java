package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Operating system helpers: environment variables, platform test and child processes whose
 * output is copied to given streams.
 */
public class RuntimeUtils {

    private RuntimeUtils() {
    }

    /** Returns the value of an environment variable, or null if it is not set. */
    public static String getEnvVar(String name) {
        return System.getenv(name);
    }

    public static boolean isWindows() {
        // A missing os.name property counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Starts a process and copies its standard output and error to the given streams.
     *
     * @param cmdarray the program and its arguments
     * @param workDir working directory of the process, null for the current one
     * @param out receives the process's standard output
     * @param err receives the process's standard error
     */
    public static Procezz startProcess(String[] cmdarray, File workDir, PrintStream out, PrintStream err)
            throws IOException {
        // A null environment makes the child inherit this process's environment.
        Process p = Runtime.getRuntime().exec(cmdarray, null, workDir);
        // Closing the child's input gives it end of file at once, so a program reading standard
        // input does not wait forever.
        p.getOutputStream().close();
        return new Procezz(p, pump(p.getInputStream(), out), pump(p.getErrorStream(), err));
    }

    private static Thread pump(final InputStream in, final OutputStream out) {
        Thread t = new Thread("process output pump") {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    // read() returns -1 at end of stream, which ends the loop. buf is never empty,
                    // so 0 does not occur.
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                        // Flushing each chunk passes the output on as it arrives.
                        out.flush();
                    }
                } catch (IOException e) {
                    // the process ended or was destroyed
                }
            }
        };
        // Daemon pumps do not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** A started child process together with the threads copying its output. */
    public static class Procezz {
        private final Process process;
        private final Thread outPump;
        private final Thread errPump;

        Procezz(Process process, Thread outPump, Thread errPump) {
            this.process = process;
            this.outPump = outPump;
            this.errPump = errPump;
        }

        /** Waits until the process ends and its output is copied; returns its exit code. */
        public int waitFor() throws InterruptedException {
            int code = process.waitFor();
            // Joining the pumps makes sure all output has been copied before the exit code is
            // returned.
            outPump.join();
            errPump.join();
            return code;
        }

        /** Kills the process. */
        public void destroy() {
            process.destroy();
        }
    }
}
