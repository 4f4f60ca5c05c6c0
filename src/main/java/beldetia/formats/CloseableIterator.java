package beldetia.formats;

import java.io.Closeable;
import java.util.Iterator;

/**
 * An iterator over items read from an input that is released by {@link #close()}.
 * @param <T> the item type
 */
public interface CloseableIterator<T> extends Iterator<T>, Closeable {
}
