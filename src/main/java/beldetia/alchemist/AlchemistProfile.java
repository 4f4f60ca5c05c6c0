package beldetia.alchemist;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings an Alchemist application keeps between sessions (e.g. display
 * options per element, transform templates), stored under string keys. The
 * values are written as JavaBeans XML, so they must be beans, collections,
 * maps, strings, numbers or classes.
 */
public class AlchemistProfile {

    /**
     * Keys are unique. put() removes a key instead of storing null, so this map never holds a null
     * value.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * @param key the setting key
     * @return the value, or null if not set
     */
    public Object get(String key) {
        return values.get(key);
    }

    /**
     * @param key the setting key
     * @param value the value, null to remove the setting
     */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Replaces the settings with the ones read from the stream.
     *
     * @param in stream written by {@link #write(OutputStream)}; stays open
     * @throws IOException if the stream does not hold a profile
     */
    public void read(InputStream in) throws IOException {
        // One-element array so the anonymous listener can hand its failure back. The decoder
        // reports problems to the listener instead of throwing, and a later problem replaces an
        // earlier one.
        final IOException[] failure = new IOException[1];
        // Classes named in the XML are resolved through the class loader of this class. This
        // object is passed as the decoder's owner.
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(in), this, new ExceptionListener() {
            @Override
            public void exceptionThrown(Exception e) {
                failure[0] = new IOException("Invalid profile", e);
            }
        }, AlchemistProfile.class.getClassLoader());
        Object read;
        try {
            // XMLDecoder throws ArrayIndexOutOfBoundsException when the stream holds no object at
            // all.
            read = decoder.readObject();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Empty profile", e);
        }
        // Checked even when an object was returned, because the decoder may still have reported a
        // problem while building it.
        if (failure[0] != null) {
            throw failure[0];
        }
        if (!(read instanceof Map)) {
            throw new IOException("Invalid profile");
        }
        // Cleared only after the content has passed the checks, so a failed read leaves the
        // current settings unchanged.
        values.clear();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) read).entrySet()) {
            // Keys go through String.valueOf, so a null key becomes "null". Keys that become equal
            // keep the value of the entry iterated last.
            values.put(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Writes the settings.
     *
     * @param out the stream; flushed, stays open
     * @throws IOException if writing fails
     */
    public void write(OutputStream out) throws IOException {
        // XMLEncoder.close() closes its stream. Here close only flushes, so the caller's stream
        // stays open while all the XML still reaches it.
        BufferedOutputStream buffer = new BufferedOutputStream(out) {
            @Override
            public void close() throws IOException {
                flush();
            }
        };
        final IOException[] failure = new IOException[1];
        XMLEncoder encoder = new XMLEncoder(buffer);
        encoder.setExceptionListener(new ExceptionListener() {
            @Override
            public void exceptionThrown(Exception e) {
                failure[0] = new IOException("Profile value can not be written", e);
            }
        });
        encoder.writeObject(new HashMap<String, Object>(values));
        encoder.close();
        // Thrown only after close(), so whatever could be written has been flushed first.
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
