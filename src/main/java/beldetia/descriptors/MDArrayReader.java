package beldetia.descriptors;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader that reads every descriptor set of another reader once into memory and then serves
 * them again and again: {@link #reset()} rewinds it without rereading the source.
 */
public class MDArrayReader extends MDReader {

    private final List<MDSet> sets = new ArrayList<MDSet>();
    private int next = 0;

    /**
     * Reads all sets of the reader, from its current position.
     */
    public MDArrayReader(MDReader reader) throws MDReaderException {
        mdSet = reader.getMDSet();
        boolean clone = reader.getCloneResult();
        // Cloned results are requested because every set is kept past the next call; the caller's
        // setting is restored afterwards.
        reader.setCloneResult(true);
        for (MDSet s = reader.next(); s != null; s = reader.next()) {
            sets.add(s);
        }
        reader.setCloneResult(clone);
    }

    @Override
    public MDSet next() {
        // The same instances are returned on every pass, so changing one changes it for later
        // passes too.
        return next < sets.size() ? sets.get(next++) : null;
    }

    @Override
    public void reset() {
        next = 0;
    }

    /** Drops the sets held. */
    @Override
    public void close() {
        // After close the reader is empty: next returns null and size is 0.
        sets.clear();
        next = 0;
    }

    /** The number of sets held. */
    public int size() {
        return sets.size();
    }
}
