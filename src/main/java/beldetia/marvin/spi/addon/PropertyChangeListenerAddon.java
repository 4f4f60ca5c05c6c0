package beldetia.marvin.spi.addon;

import java.beans.PropertyChangeListener;

/** An add-on that follows the property changes of the panel it is set up for. */
public interface PropertyChangeListenerAddon extends MarvinAddon {

    /** The listener the panel registers; null for none. */
    PropertyChangeListener getPropertyChangeListener();
}
