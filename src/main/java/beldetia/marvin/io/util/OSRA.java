/*
 * Wraps the external OSRA command-line program. It decides once per JVM whether the program can
 * run, and converts image data to SDF text by writing it to a temporary file, running the program
 * with "-ep -f sdf" on that file and collecting standard output. Failures mostly come back as an
 * empty byte array rather than an exception, so callers must test the length. The child's standard
 * error is copied to System.err on a separate thread so that neither output pipe fills up and
 * blocks the process.
 */
package beldetia.marvin.io.util;

import beldetia.marvin.logger.MarvinLogger;
import beldetia.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

public class OSRA {

    /**
     * Set once in the static initializer from os.name: Windows runs the batch script, other
     * systems run the plain program name.
     */
    private static String OSRA_EXECUTABLE; /* "osra.bat" or "osra" */
    private static final String OSRA_PARAMETERS = "-ep -f sdf";
    private static final String FILE_SEPARATOR = System
            .getProperty("file.separator");
    /**
     * available and checked act as a cache. Once checked is true, isAvailable returns the stored
     * answer without starting a process again, even if the environment later changes.
     */
    private static boolean available = false;
    private static boolean checked = false;

    static {
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            OSRA_EXECUTABLE = "osra.bat";
        } else {
            OSRA_EXECUTABLE = "osra";
        }
    }

    public static synchronized boolean isAvailable() {
        if (checked) {
            return available;
        }
        // first search with "osra --version"
        Process p = null;
        try {
            // A single command string is split on whitespace into the program name and
            // "--version".
            p = Runtime.getRuntime().exec(OSRA_EXECUTABLE + " --version");
        } catch (IOException e) {
            MarvinLogger.getMarvinLogger().throwing(OSRA.class.getName(), "isAvailable()",e);
        }
        try {
            if (p != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = null;
                // The first line that contains "osra" in any letter case counts as a match, and
                // reading stops there.
                while (!available && (line = reader.readLine()) != null) {
                    if (StringUtil.toLowerCase(line).contains("osra")) {
                        available = true;
                    }
                }
                // == binds tighter than &, and the non-short-circuit & always calls waitFor. The
                // result is true only if the output matched and the exit code was 0.
                available = available & 0 == p.waitFor();
            }
        } catch (IOException e) {
            available = false;
        } catch (InterruptedException e) {
            available = false;
        }

        // if osra --version failed, further tries using the OSRA environment variable
        if (! available) {
            // Fallback check: OSRA names a directory, and the tool counts as available if the
            // executable file exists there, without running it. Example: OSRA=/opt/osra checks
            // /opt/osra/osra; a trailing separator avoids doubling the slash.
            String osraEnvVar = System.getenv("OSRA");
            if (osraEnvVar != null) {
                File f = new File(osraEnvVar + (osraEnvVar.endsWith("/") || osraEnvVar.endsWith(FILE_SEPARATOR) ? "" : "/") + OSRA_EXECUTABLE);
                available = f.exists();
            }
        }

        checked = true;
        return available;
    }

    public static byte[] readSDFFromStream(InputStream stream)
            throws IOException {
        if (!isAvailable())
            return new byte[0];
        // The temporary file is removed only when the JVM exits, not after the conversion.
        File f = File.createTempFile("beldetia", ".tmp");
        f.deleteOnExit();
        BufferedOutputStream tempFileStream = new BufferedOutputStream(
                new FileOutputStream(f));
        BufferedInputStream wrappedStream = new BufferedInputStream(stream);

        // The original stream is marked before the copy and reset after it, so a mark-capable
        // caller can reread the same bytes. Streams without mark support are left consumed.
        if (stream.markSupported()) {
            stream.mark(Integer.MAX_VALUE);
        }
        byte[] buffer = new byte[256];
        int bytesRead;
        while ((bytesRead = wrappedStream.read(buffer)) != -1) {
            tempFileStream.write(buffer, 0, bytesRead);
        }
        tempFileStream.flush();
        tempFileStream.close();

        if (stream.markSupported()) {
            stream.reset();
        }
        
        try {
            return readSDFFromFile(f);
        } catch (InterruptedException e) {
            return new byte[0];
        }
    }

    public static byte[] readSDFFromFile(File file) throws IOException, InterruptedException {
        // A null or missing file, or an unavailable tool, gives an empty array without starting a
        // process.
        if (file == null || (!file.exists()) || !isAvailable()) {
            return new byte[0];
        }

        BufferedReader processOutputStreamReader = null;
        try {
            String OSRAEnvVar = System.getenv("OSRA");
            Process process = null;
            // With a non-empty OSRA variable, the program runs by its full path inside that
            // directory with the current environment passed explicitly. If the directory does not
            // exist, process stays null and the result is empty. A null or empty variable falls
            // back to a lookup by program name.
            if (OSRAEnvVar != null && ! OSRAEnvVar.isEmpty()) {
                File path = new File(OSRAEnvVar);
                if (path.exists()) {
                    process = Runtime.getRuntime().exec(getOsraWithParamsAsArray(path, file), getEnvironment(), path);
                }
            } else {
                // pass the arguments separately so that a file path containing spaces stays one argument
                String[] params = OSRA_PARAMETERS.split("\\s");
                String[] command = new String[params.length + 2];
                command[0] = OSRA_EXECUTABLE;
                System.arraycopy(params, 0, command, 1, params.length);
                command[command.length - 1] = file.getAbsolutePath();
                process = Runtime.getRuntime().exec(command);
            }
            if (process == null)
                return new byte[0];
            // Standard error must be drained while standard output is read here; otherwise a child
            // writing many warnings could block on a full pipe.
            startErrorReaderThread(process.getErrorStream());

            // Read output from OSRA
            StringBuilder sdf = new StringBuilder();
            processOutputStreamReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = null;
            while ((line = processOutputStreamReader.readLine()) != null) {
                sdf.append(line);
                sdf.append("\n");
            }
            // Output is read to the end before waiting, and any non-zero exit code discards it
            // all.
            int retval = process.waitFor();
            if (retval == 0) {
                return sdf.toString().getBytes();
            } else {
                return new byte[0];
            }
        } finally {
            if (processOutputStreamReader != null) {
                processOutputStreamReader.close();
            }
        }
    }

    /**
     * Converts the environment map into the "KEY=value" strings that Runtime.exec expects.
     */
    private static String[] getEnvironment() {
        Map<String, String> env = System.getenv();
        String[] ret = new String[env.size()];
        int i = 0;
        for(String key : env.keySet()) {
            ret[i++] = key + "=" + env.get(key);
        }
        return ret;
    }

    /**
     * Example result: ["/opt/osra/osra", "-ep", "-f", "sdf", input path], so a path with spaces
     * stays one argument.
     */
    private static String[] getOsraWithParamsAsArray(File path, File inputFile) {
        ArrayList<String> args = new ArrayList<String>();
        String[] retTypeHolder = new String[0]; 
        args.add(path.getAbsolutePath() + FILE_SEPARATOR + OSRA_EXECUTABLE);
        String OSRA_PARAMETERS_ARRAY[] = OSRA_PARAMETERS.split("\\s");
        for (String s : OSRA_PARAMETERS_ARRAY) {
            args.add(s);
        }
        args.add(inputFile.getAbsolutePath());
        return args.toArray(retTypeHolder);
    }

    /**
     * The thread ends when the process closes its error stream; read errors are only logged.
     */
    private static void startErrorReaderThread(final InputStream errorStream) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                BufferedReader errorStreamReader = null;
                try {
                    errorStreamReader = new BufferedReader(new InputStreamReader(errorStream));

                    String line = null;
                    while ((line = errorStreamReader.readLine()) != null) {
                        System.err.println(line);
                    }
                } catch (IOException e) {
                    MarvinLogger.getMarvinLogger().throwing(OSRA.class.getName(), "startErrorReaderThread(InputStream)",e);
                } finally {
                    if (errorStreamReader != null) {
                        try {
                            errorStreamReader.close();
                        } catch (IOException e) {
                            MarvinLogger.getMarvinLogger().throwing(OSRA.class.getName(), "startErrorReaderThread(InputStream)",e);
                        }
                    }
                }
            }
        }).start();
    }

}
