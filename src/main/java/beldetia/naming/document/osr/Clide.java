/*
 * Finds the CLiDE batch executable and runs it on an image file to extract chemical structures.
 * getCLiDEExecutable searches a system variable, the dot-file directory, the Windows Program Files
 * location and finally PATH; the result is not cached, so every isAvailable and process call
 * repeats the search, including the PATH probe process. process builds the command line, waits for
 * the tool with a timeout, reads the MRV file written beside the image, deletes it and parses it
 * with OSR.readStructures.
 */
package beldetia.naming.document.osr;

import beldetia.common.util.BasicEnvironment;
import beldetia.naming.document.D2S;
import beldetia.naming.util.Platform;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;
import beldetia.util.ProcessManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;

public class Clide {
    

    private static final Logger logger=LoggingUtil.getLogger(Clide.class);

    private static final String clideExe=BasicEnvironment.isWindows()?"clide-batch.exe":"clide-batch.sh";

    public static String getCLiDEExecutable() {
        // When this variable is set, its answer is final: a bad path returns null without trying
        // the other locations.
        String clideVar = Platform.getSystemVariable("beldetia.naming.clide.path", "CLIDE");
        if (clideVar != null) {
            return getCLiDEExecutable(clideVar, clideExe);
        }

        try {
            File inDotDir = DotfileUtil.getDotFileWithEnsuredPath("naming/" + clideExe);
            if (inDotDir.exists()) {
                // setExecutable(true, true) sets the owner's execute bit; if that fails, the
                // search moves on to the next location.
                if (inDotDir.setExecutable(true, true)) {
                    return inDotDir.getAbsolutePath();
                }
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error while looking for CLiDE in beldetia directory", e);
        }
        
        File standardWindowsLocation = Platform.findFileInWindowsProgramFiles("Keymodule/Clide Batch/bin/"+clideExe);
        if (standardWindowsLocation != null) {
            return standardWindowsLocation.getAbsolutePath();
        }

        // The bare name is returned so the operating system finds it through PATH when it is
        // launched.
        if (inPath(clideExe)) {
            return clideExe;
        }

        return null;
    }

    
    /**
     * A path that is not a file is treated as an installation directory; on Windows its bin
     * subdirectory is used when present, so C:\Clide becomes C:\Clide\bin\clide-batch.exe.
     */
    private static String getCLiDEExecutable(String clideVar, String clideExe) {
        File f = new File(clideVar);

        if (!f.isFile()) {
            if (BasicEnvironment.isWindows()) {
                File bin = new File(f, "bin");
                if (bin.exists()) {
                    f = bin;
                }
            }
            f = new File(f, clideExe);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Looking for CLiDE in " + f);
        }
        // The result of setExecutable is not checked here; canExecute is tested again just after.
        if (!f.canExecute()) {
            f.setExecutable(true);
        }
        if (f.canExecute()){
            String res = f.getAbsolutePath();
            logger.fine("CLiDE path from environment variable: "+res);
            return res;
        }
        
        if (!f.exists()) {
            logger.severe("The CLIDE environment variable denotes a non-existing file: "+clideVar);
        } else {
            logger.severe("The CLIDE environment variable denotes a non-executable file: "+clideVar);
        }
        return null;
    }

    /**
     * Runs the bare name with no arguments and reports true only when some output line contains
     * "clide" in any case and the process exits with 0; an IOException, such as the name not being
     * found, gives false.
     */
    private static boolean inPath(String clideExe) {
        try {
            Process p = Runtime.getRuntime().exec(clideExe);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            boolean available = false;
            while (!available && (line = reader.readLine()) != null) {
                if (line.toLowerCase().contains("clide")) {
                    available = true;
                }
            }
            available &= p.waitFor() == 0;
            return available;
        } catch (InterruptedException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isAvailable() {
        return getCLiDEExecutable() != null;
    }


    /**
     * Process a bitmap image using CLiDE batch.
     * @param imageFile given bitmap to process
     * @param options options holding the timeout and extra CLiDE arguments
     * @return structures read from CLiDE's output, or null
     * @throws IOException image conversion or file access error
     */
    static List<Molecule> process(File imageFile, D2S.Options options) throws IOException, InterruptedException {
        return process(imageFile, options, -1);
    }

    /**
     * Returns null when the file is missing, CLiDE cannot be found, the exit value is null or
     * nonzero, or no output file appears.
     */
    static List<Molecule> process(File file, D2S.Options options, int dpi) throws IOException, InterruptedException {
        final int timeout = options.clideTimeout;
        if (file.exists() && isAvailable()) {
            final CommandLine commandLine = new CommandLine(getCLiDEExecutable());
            boolean giveTimeoutToClide = false;
            if (giveTimeoutToClide) {
                commandLine.addArgument("--maximum-timeout=" + timeout + "s");
            }
            if (OUTPUT_FORMAT != null) commandLine.addArgument("--format=" + OUTPUT_FORMAT);
            if (options.documentAnnotator) {
                // Coordinates are requested only in document-annotator mode.
                commandLine.addArgument("--indicate-coordinates=yes");
            }
            if (options.clideCommandLineArguments != null) {
                commandLine.addArguments(options.clideCommandLineArguments);
            }
            commandLine.addArgument(file.getAbsolutePath());
            final ProcessManager p = new ProcessManager(commandLine);

            // The wait is in milliseconds: a clideTimeout of 30 gives 30000, or 40000 when the
            // timeout is also passed to CLiDE.
            Integer exitValue = p.waitFor((timeout +(giveTimeoutToClide?10:0))*1000 );
            String errors = p.getStderr();
            if (errors!=null && errors.length()>0) {
                // Stderr reporting that no structure was saved is logged at FINE, anything else as
                // a warning.
                logger.log(level(errors), errors);
            }
            if (logger.isLoggable(Level.FINER)) {
                String stdout = p.getStdout();
                logger.finer("Exit code: " + exitValue + ", Output: " + stdout);
            }
            if (exitValue!=null && exitValue==0) {
                // The output path swaps the image's extension for the format, e.g. /tmp/page3.png
                // becomes /tmp/page3.mrv; a path without a dot throws a RuntimeException.
                File output = getOutput(file, OUTPUT_FORMAT);
                if (!output.exists())
                    return null;
                // The bytes are decoded with the platform's default charset.
                String structures = new String(IO.readBytes(new FileInputStream(output)));
                output.delete();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finer("Output from CLiDE: "+structures.length()+" characters, hashcode: "+structures.hashCode());
                }
                return OSR.readStructures(structures);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    
    /**
     * Stderr containing 'No structure has been saved' is logged at FINE level,
     * anything else as a warning.
     */
    private static Level level(String errors) {
    	if (errors.contains("No structure has been saved")) return Level.FINE;
    	return Level.WARNING;
    }

    /**
     * Sets both the --format argument and the extension of the output file that is read back.
     */
    private static final String OUTPUT_FORMAT = "mrv";

    private static File getOutput(File file, String extension) {
        String path = file.getPath();
        final int dot = path.lastIndexOf('.');
        if (dot == -1) throw new RuntimeException("Missing dot in image path");
        path = path.substring(0, dot + 1) + extension;
        return new File(path);
    }
}
