package beldetia.marvin.io.formats.inchi.importservices;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An object stream that sends each object at once: it flushes after every object and resets
 * the stream, so that a reused object is sent anew rather than as a back reference.
 */
public class ObjectOutputStreamWrapper {

    private final ObjectOutputStream out;

    public ObjectOutputStreamWrapper(OutputStream os) throws IOException {
        out = new ObjectOutputStream(os);
        // The stream header is sent at once, because the reading ObjectInputStream constructor
        // blocks until it has read the header.
        out.flush();
    }

    /** Writes the object and flushes. */
    public synchronized void writeObject(Serializable o) throws IOException {
        // The method is synchronized, so objects written from several threads do not interleave on
        // the stream.
        out.writeObject(o);
        out.flush();
        // The reset clears the back-reference table after each object. A reused object is then
        // sent with its current state, and the table does not grow without bound.
        out.reset();
    }
}
