package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the transferables that put several representations on the clipboard at once: the parts are
 * kept in {@code transferables}, in priority order.
 */
public abstract class CompositeTransferable<T extends Transferable> {

    /** The parts, in priority order. */
    protected List<T> transferables = new ArrayList<>();
}
