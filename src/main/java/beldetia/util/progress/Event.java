/*
 * Generic event source whose add, remove, fire and enabled methods all lock on this object. fire
 * hands one event to each listener in the order they were added.
 */
package beldetia.util.progress;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class Event <T extends EventObject >
{
    private boolean enabled = true;
    private List < Listener <T> > listeners = new ArrayList < Listener <T> >();

    public synchronized void addListener(Listener <T> listener)
    {
        listeners.add(listener);
    }

    public synchronized void fire(T event)
    {
        // While disabled, events are dropped rather than queued, so re-enabling never replays
        // them.
        if (enabled)
        {
            // Holding the lock here makes other threads' add or remove calls wait until every
            // listener has returned.
            for (Listener <T> listener : listeners)
                listener.handleEvent(event);
        }
    }

    public synchronized boolean getEnabled()
    {
        return enabled;
    }

    public synchronized void removeListener(Listener <T> listener)
    {
        listeners.remove(listener);
    }

    public synchronized void setEnabled(boolean value)
    {
        enabled = value;
    }
}
