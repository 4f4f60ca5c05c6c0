package beldetia.marvin.io.image.importer.osrtool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Gives the optical structure recognition tools: a web service at a configured URL, and the local
 * OSRA program (found through the system property {@code osra.path}, the environment variable
 * {@code OSRA} or the PATH).
 */
public class OSRTools {

    /**
     * The time OSRA has to exit after its output has been read.
     */
    private static final long OSRA_TIMEOUT_SECONDS = 120;

    /** @return a tool posting the image to the service URL; not available when the URL is null */
    public static OSRTool getOSRTool(String serviceURL, String fileName, String mimeType) {
        HTTPServiceWrapper tool = new HTTPServiceWrapper();
        tool.setServiceURL(serviceURL);
        tool.setFileName(fileName);
        tool.setMimeType(mimeType);
        return tool;
    }

    /** @return the local OSRA tool; not available when no osra executable is found */
    public static OSRTool getOSRTool() {
        // The executable is looked up once. A null result makes the tool unavailable.
        return new Osra(findOsra());
    }

    private static File findOsra() {
        String p = System.getProperty("osra.path");
        // The system property wins over the environment variable, and an empty value counts as
        // unset.
        if (p == null || p.isEmpty()) {
            p = System.getenv("OSRA");
        }
        // When an explicit path is given but is not executable, the tool is unavailable and PATH
        // is not searched.
        if (p != null && !p.isEmpty()) {
            File f = new File(p);
            return f.canExecute() ? f : null;
        }
        String path = System.getenv("PATH");
        if (path != null) {
            // The first directory in PATH order that holds an executable named exactly "osra"
            // wins.
            for (String dir : path.split(File.pathSeparator)) {
                File f = new File(dir, "osra");
                if (f.canExecute()) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Runs OSRA on the image written to a temporary file and reads the SDF it prints. */
    private static final class Osra implements OSRTool {

        private final File executable;
        private IOException exception;

        Osra(File executable) {
            this.executable = executable;
        }

        @Override
        public boolean isAvailable() {
            return executable != null;
        }

        @Override
        public byte[] getStructureRepresentation(byte[] image) {
            // The error is reset on each call, so getException reports only the latest
            // recognition.
            exception = null;
            // When unavailable this returns null. A failed run returns an empty array and sets the
            // exception instead.
            if (!isAvailable()) {
                return null;
            }
            Path tmp = null;
            try {
                tmp = Files.createTempFile("osr", ".img");
                Files.write(tmp, image);
                Process proc = new ProcessBuilder(executable.getPath(), "-f", "sdf", tmp.toString())
                        .redirectErrorStream(false).start();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = proc.getInputStream()) {
                    // Standard output is read to the end before waiting, so OSRA cannot block on a
                    // full pipe. The timeout counts only from when that output closes.
                    in.transferTo(out);
                }
                if (!proc.waitFor(OSRA_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    proc.destroy();
                    throw new IOException("OSRA did not finish in " + OSRA_TIMEOUT_SECONDS + " s");
                }
                if (proc.exitValue() != 0) {
                    throw new IOException("OSRA ended with exit code " + proc.exitValue());
                }
                return out.toByteArray();
            } catch (IOException e) {
                exception = e;
                return new byte[0];
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that callers still see the interruption.
                Thread.currentThread().interrupt();
                exception = new IOException("Interrupted while running OSRA", e);
                return new byte[0];
            } finally {
                // The temporary image is deleted on every path, whether the run succeeds or fails.
                if (tmp != null) {
                    try {
                        Files.deleteIfExists(tmp);
                    } catch (IOException e) {
                        // the temporary file is left behind
                    }
                }
            }
        }

        @Override
        public IOException getException() {
            return exception;
        }
    }
}
