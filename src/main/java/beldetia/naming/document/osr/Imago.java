/*
 * Finds the Imago console executable once, when the class loads, and runs it on image files to
 * extract chemical structures. The search tries a system variable, then the dot-file directory,
 * then PATH. process asks Imago to write its result to a new temporary file, waits with a timeout
 * and, on exit code 0, reads and deletes that file and parses it with OSR.readStructures.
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

class Imago {
    
    private static final Logger logger = LoggingUtil.getLogger(Imago.class);
    
    private static final String imagoExe=BasicEnvironment.isWindows()?"imago_console.exe":"imago_console";
    
    /**
     * Computed once at class initialization, so later changes to the variable or files are not
     * seen; isAvailable only tests this value.
     */
    private static final String imagoExecutable = getImagoExecutable();
    
    private static String getImagoExecutable() {
    	String imagoVar = Platform.getSystemVariable("beldetia.naming.imago.path", "IMAGO");
    	if (imagoVar != null) {
    		// Unlike a null result here, any usable path ends the search; a bad path falls through
    		// to the dot-file directory and PATH.
    		String res = getImagoExecutable(imagoVar, imagoExe);
    		if (res != null) return res;
    	}
    	
    	try {
            File inDotDir = DotfileUtil.getDotFileWithEnsuredPath("naming/"+imagoExe);
            if (inDotDir.exists()) {
                if (inDotDir.setExecutable(true, true)) return inDotDir.getAbsolutePath();
            }
        } catch (IOException e) {
            logger.log(Level.WARNING,"Error while looking for imago in beldetia directory",e);
        }

    	if (inPath(imagoExe)) {
            return imagoExe;
    	}

    	return null;

    }

    
    private static String getImagoExecutable(String imagoVar, String imagoExe) {
        File f = new File(imagoVar);
        
        // A directory gets the executable name appended; any other path is used as the executable
        // itself.
        if (f.isDirectory()) {
        	f = new File(f, imagoExe);
        }
        if (!f.canExecute()) {
        	f.setExecutable(true);
        }
        if (f.canExecute()){
        	String res = f.getAbsolutePath();
        	logger.fine("imago path from environment variable: "+res);
        	return res;
        }
        if (!f.exists()) {
            logger.severe("The imago environment variable denotes a non-existing file: "+imagoVar);
        } else {
            logger.severe("The imago environment variable denotes a non-executable file: "+imagoVar);
        }
        return null;
    }

    /**
     * Launches the bare name with no arguments; true only when an output line contains "imago" in
     * any case and the exit code is 0.
     */
    private static boolean inPath(String imagoExe) {
        try {
            Process p = Runtime.getRuntime().exec(imagoExe);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            boolean available = false;
            while (!available && (line=reader.readLine())!=null) {
                if (line.toLowerCase().contains("imago")) available = true;
            }
            available&=p.waitFor()==0;
            return available;
        } catch (InterruptedException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }
    
    public static boolean isAvailable() {
        return imagoExecutable != null;
    }
    
    
    
    /**
     * Process a bitmap image using Imago.
     * @param imageFile given bitmap to process
     * @param options options holding the imago timeout
     * @return structures read from Imago's output, or null
     * @throws IOException image conversion or file access error
     */
    static List<Molecule> process(File imageFile,D2S.Options options) throws IOException, InterruptedException {
    	return process(imageFile,options,-1);
    }
    
    static List<Molecule> process(File imageFile,D2S.Options options,int dpi) throws IOException, InterruptedException {
    	// imagoTimeout is in seconds; dpi is passed through.
    	return process(imageFile,options.imagoTimeout,dpi);
    }
    
    
    static List<Molecule> process(File file,int timeout,int dpi) throws IOException, InterruptedException {
        if (file.exists() && isAvailable()) {
            // Imago writes its result to this file, named on the command line after -o.
            final File output = File.createTempFile("BeldeTia-imago","tmp");
            final CommandLine commandLine = new CommandLine(imagoExecutable);
            commandLine.addArgument(file.getAbsolutePath());
            commandLine.addArgument("-o");
            commandLine.addArgument(output.getAbsolutePath()); 
            final ProcessManager p = new ProcessManager(commandLine);

            // Seconds converted to milliseconds, e.g. 20 becomes 20000.
            Integer exitValue = p.waitFor(timeout*1000);
            String errors = p.getStderr();
            if (errors!=null && errors.length()>0) {
                // Every non-empty stderr is logged as a warning.
                logger.warning(errors);
            }
            if (exitValue != null && exitValue == 0) {
                // The bytes are decoded with the platform's default charset before the file is
                // deleted.
                String mol = new String(IO.readBytes(new FileInputStream(output)));
                output.delete();
                return OSR.readStructures(mol);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    
    

    public static void main(String[] args) throws Exception {
        // Runs Imago on the path given as the first argument with a 20-second timeout and prints
        // the parsed list, or null.
        System.out.println("imago result: "+process(new File(args[0]),20,-1));
    }
    
    
}
