package beldetia.formats;

import java.io.IOException;
import java.io.Writer;

/**
 * An exporter producing text.
 * @param <T> the exported item type
 */
public interface TextExporter<T> {
    /**
     * The whole item as one text.
     */
    String exportToString(T item) throws IOException;

    /**
     * A writer of items into the given writer.
     */
    CloseableWriter<T> createWriter(Writer writer) throws IOException;
}
