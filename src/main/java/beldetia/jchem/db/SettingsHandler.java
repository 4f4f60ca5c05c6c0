/*
 * Keeps user preferences as a Java Properties file named .jchem inside the directory from
 * DotfileUtil.getDotDir. The constructor creates that directory if needed and moves a .jchem file
 * found in its parent directory into it. It then loads the file, or uses a copy of the defaults
 * when no file exists. save writes the current properties back, and close only saves.
 */
package beldetia.jchem.db;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Handles persisting the user preferences.
 */
public class SettingsHandler {
    private final String settingsPath;
    private Properties settings;
    private final String fileSep = System.getProperty("file.separator");

    public SettingsHandler() throws IOException {
        this(new Properties());
    }

    public SettingsHandler(Properties defaultSettings)
    throws IOException {
        String chemDir = DotfileUtil.getDotDir().getAbsolutePath();
        // Removing a trailing separator keeps the joined settings path from containing a doubled
        // separator.
        if(chemDir.endsWith(fileSep))
            chemDir = chemDir.substring(0, chemDir.length()-1);
        File dir = new File(chemDir);
        if(!dir.exists())
            dir.mkdir();
        settingsPath = chemDir + fileSep + ".jchem";
        // A .jchem file in the parent of the dot directory is moved in only when the new location
        // has no file yet.
        if(!new File(settingsPath).exists()) {
            File old = new File(chemDir).getParentFile();
            old = new File(old, ".jchem");
            if(old.exists()) {
                old.renameTo(new File(chemDir, ".jchem"));
            }
        }
        File file = new File(settingsPath);
        if (file.exists()) {
            InputStream input = null;
            try {
                input = new FileInputStream(file);
            }
            catch(FileNotFoundException e) {
                throw new RuntimeException(e);
            }
            try {
                settings = new Properties();
                settings.load(input);
                // A loaded file without connection.propertyTable gets the default
                // "JChemProperties" and is written back at once.
                if(settings.getProperty("connection.propertyTable") == null) {
                    settings.put("connection.propertyTable", 
                                 "JChemProperties");
                    save();
                }
            }
            catch (IOException e) {
                System.err.println("Warning: settings could not be loaded. " + e.getMessage());
                throw e;
            }
            finally {
                input.close();
            }
        }
        else {
            // The defaults are cloned, so changes made through getSettings do not alter the
            // caller's object; nothing is written until save.
            settings = (Properties)defaultSettings.clone();
        }
    }

    public void save() throws IOException {
        try {
            FileOutputStream out = new FileOutputStream(new File(settingsPath));
            try {
                settings.store(out, "Settings of the ChemDB system");
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            System.err.println("Warning: settings could not be saved. " + e.getMessage());
            throw e;
        }
    }

    /**
     * Replaces the held properties with the given object, so later getSettings calls return it,
     * and then writes it to the file.
     */
    public void save(Properties settings) throws IOException {
        this.settings = settings;
        save();
    }

    public void close() throws IOException {
        save();
    }

    /**
     * Returns the live object; changes reach the file only through save or close.
     */
    public Properties getSettings() {
        return settings;
    }
}
