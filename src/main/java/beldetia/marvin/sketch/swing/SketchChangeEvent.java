package beldetia.marvin.sketch.swing;

import java.util.EventObject;

/**
 * Tells the listeners of a {@link SketchPanel} that a part of the editor state changed; the type says
 * which.
 */
public class SketchChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** The template library manager window was closed. */
    public static final int TEMPLATE_LIBRARY_CLOSED = 0;
    /** The pages of a multipage document changed. */
    public static final int PAGES = 1;
    /** Any other change (controls, selection). */
    public static final int GENERAL = 2;
    /** The abbreviated groups were (re)loaded. */
    public static final int ABBREVIATIONS = 3;
    /** The move mode changed. */
    public static final int MOVE_MODE = 4;
    /** A new editing tool was set. */
    public static final int TOOL = 5;
    /** The 3D rotation mode changed. */
    public static final int ROTATION_3D = 6;

    /**
     * The value is not checked against the constants of this class.
     */
    private final int type;

    /** A {@link #GENERAL} change. */
    public SketchChangeEvent(SketchPanel source) {
        this(source, GENERAL);
    }

    public SketchChangeEvent(SketchPanel source, int type) {
        // The source is always the panel whose state changed.
        super(source);
        this.type = type;
    }

    /** One of the type constants of this class. */
    public int getType() {
        return type;
    }
}
