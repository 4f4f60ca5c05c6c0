package beldetia.formats;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes items one by one to an output that is released by {@link #close()}.
 * @param <T> the item type
 */
public interface CloseableWriter<T> extends Closeable {
    /**
     * Each call writes one item to the output.
     */
    void write(T item) throws IOException;
}
