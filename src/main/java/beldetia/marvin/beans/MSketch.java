package beldetia.marvin.beans;

import java.io.Serializable;

/**
 * The serialized state of a sketcher bean, as MarvinSketch writes it with {@code --serialize} and reads
 * it back with {@code --deserialize}.
 */
public class MSketch implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MSketchPane pane;

    /**
     * The pane is kept as given, and getMSketchPane returns that same object.
     */
    public MSketch(MSketchPane pane) {
        this.pane = pane;
    }

    public MSketchPane getMSketchPane() {
        return pane;
    }
}
