package beldetia.marvin.uif.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a popup menu was opened on (the object under the pointer, the selection, the component): actions
 * look up the objects of the type they act on.
 */
public class Context {

    private final List<Object> items = new ArrayList<>();

    /**
     * Unlike add, nulls passed here are kept; lookup never returns them, since isInstance is false
     * for null.
     */
    public Context(Object... items) {
        Collections.addAll(this.items, items);
    }

    /** Adds an object to the context. */
    public void add(Object o) {
        if (o != null) {
            items.add(o);
        }
    }

    /** The first object of the type, or null. */
    public <T> T lookup(Class<T> type) {
        // When several objects match, the one added first wins.
        for (Object o : items) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }
}
