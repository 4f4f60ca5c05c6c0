package beldetia.formats;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An exporter producing bytes.
 * @param <T> the exported item type
 */
public interface BinaryExporter<T> {
    /**
     * Items are written through the returned writer, which is closed once writing is done.
     */
    CloseableWriter<T> createWriter(OutputStream stream) throws IOException;
}
