package beldetia.calculations.ui;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of a prediction window kept as properties: the bundled defaults
 * ({@link #getDefaultPropertyFile()}, a class path resource) overridden by the user's file
 * ({@link #getPropertyFile()}). Setters of subclasses fire their changes through
 * {@link #getPropertyChangeSupport()}.
 */
public abstract class PredictionSettings {

    private Properties properties = new Properties();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private boolean loaded;

    /** @return the user's settings file */
    public abstract File getPropertyFile();

    /** @return the class path resource of the default settings */
    public abstract String getDefaultPropertyFile();

    /** @return the settings, loaded on first use */
    public Properties getProperties() {
        if (!loaded) {
            // Set before loading, so the user file is read once only; its keys override the
            // defaults one by one, and keys it lacks keep their default.
            loaded = true;
            properties = loadDefaults();
            File f = getPropertyFile();
            // Without a user file only the defaults are used.
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    properties.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return changeSupport;
    }

    /** Writes the settings to the user's file, creating its folder. */
    public void save() {
        File f = getPropertyFile();
        // The folder is created first, as FileOutputStream cannot create a file in a folder that
        // does not exist.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Every key is stored, the defaults included, so the saved file holds the full set.
            getProperties().store(out, "Prediction settings");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes back to the default settings (the user's file is kept until {@link #save()}); fires a
     * change of every setting (null property name).
     */
    public void restoreDefaultSettings() {
        // Marks the settings as loaded, so a later getProperties() does not read the user file
        // over the defaults again.
        loaded = true;
        properties = loadDefaults();
        changeSupport.firePropertyChange(null, null, this);
    }

    private Properties loadDefaults() {
        Properties p = new Properties();
        try (InputStream in = PredictionSettings.class.getResourceAsStream(getDefaultPropertyFile())) {
            // A missing resource gives a null stream and empty defaults; try-with-resources does
            // not close a null resource.
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return p;
    }
}
