package beldetia.marvin.sketch.swing;

import java.util.EventListener;

/** Listens to the state changes of a {@link SketchPanel}. */
public interface SketchChangeListener extends EventListener {

    /**
     * Called for every change; the event's type says which part of the state changed.
     */
    void stateChanged(SketchChangeEvent e);
}
