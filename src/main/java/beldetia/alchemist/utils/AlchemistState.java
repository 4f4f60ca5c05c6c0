package beldetia.alchemist.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state an Alchemist application's pages share: named values one page sets and the next
 * reads. Persistent values (last used folders, window size, chosen options) are also written to
 * the application's properties file and read back at the next start, with their types kept.
 */
public class AlchemistState {

    /**
     * Holds every value set, persistent ones included; the persistent map holds only what is
     * written to the file.
     */
    private final Map<String, Object> properties = new HashMap<>();
    /**
     * Insertion order is kept, so the file lists the values in the order they were first set.
     */
    private final Map<String, Serializable> persistent = new LinkedHashMap<>();

    /** Returns the value of the property, null if it is not set. */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** Sets a value for this run only. */
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Sets a value that is also saved with {@link #saveProperties(File)}; a value that cannot be
     * serialized is saved as its text.
     */
    public void setPersistentProperty(String key, Object value) {
        properties.put(key, value);
        if (value == null) {
            persistent.remove(key);
        } else {
            // A value that cannot be serialized is stored as its text, so after loading it comes
            // back as a String, not its own type.
            persistent.put(key, value instanceof Serializable ? (Serializable) value : value.toString());
        }
    }

    /** Reads the persistent properties saved in the file; they replace the current values. */
    public void loadProperties(String path) throws IOException {
        loadProperties(new File(path));
    }

    /** Reads the persistent properties saved in the file; they replace the current values. */
    @SuppressWarnings("unchecked")
    public void loadProperties(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Map<String, Serializable> m = (Map<String, Serializable>) in.readObject();
            // Values from the file overwrite same-named ones; keys missing from the file keep
            // their current values.
            persistent.putAll(m);
            properties.putAll(m);
        } catch (ClassNotFoundException | ClassCastException e) {
            // Reached when the file does not hold a map, or holds a class that cannot be found.
            throw new IOException("Not an Alchemist properties file: " + file, e);
        }
    }

    /**
     * Writes the persistent properties to the file.
     * @throws FileNotFoundException if the file cannot be created
     * @throws UncheckedIOException if writing fails
     */
    public void saveProperties(String path) throws FileNotFoundException {
        saveProperties(new File(path));
    }

    /** Writes the persistent properties to the file; see {@link #saveProperties(String)}. */
    public void saveProperties(File file) throws FileNotFoundException {
        // Opened outside the try, so a file that cannot be created gives FileNotFoundException to
        // the caller instead of UncheckedIOException.
        FileOutputStream fos = new FileOutputStream(file);
        try (ObjectOutputStream out = new ObjectOutputStream(fos)) {
            out.writeObject(new LinkedHashMap<>(persistent));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
