package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;

/**
 * Creates concurrent processors.
 */
public final class ConcurrentProcessors {

    /** Processor type: results in order of completion. */
    public static final int UNORDERED = 0;
    /** Processor type: results in input order. */
    public static final int ORDERED = 1;

    private ConcurrentProcessors() {
    }

    /**
     * Creates a processor (not yet started).
     * @param type {@link #ORDERED} or {@link #UNORDERED}
     * @param producer the input
     * @param factory creates the work units that process the input
     */
    public static ConcurrentProcessor create(int type, InputProducer<?> producer, WorkUnitFactory factory) {
        // Any other int is rejected here, so the processor only ever receives a boolean: true for
        // ORDERED, false for UNORDERED.
        if (type != ORDERED && type != UNORDERED) {
            throw new IllegalArgumentException("Unknown processor type: " + type);
        }
        return new ConcurrentProcessor(producer, factory, type == ORDERED);
    }
}
