/*
 * Callback that Event invokes with each fired event.
 */
package beldetia.util.progress;

import java.util.EventObject;

public interface Listener <T extends EventObject>
{
    public abstract void handleEvent(T e);
}
