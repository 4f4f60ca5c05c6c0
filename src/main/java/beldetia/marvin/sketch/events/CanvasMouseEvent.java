package beldetia.marvin.sketch.events;

import java.awt.event.MouseEvent;

/**
 * A mouse event on the sketch canvas: the pointer position in canvas coordinates, the button and
 * the modifier keys.
 */
public class CanvasMouseEvent {
    private final int x;
    private final int y;
    private final int button;
    private final int modifiers;
    /**
     * This is the AWT click count, which tells single clicks from double clicks.
     */
    private final int clickCount;

    public CanvasMouseEvent(int x, int y, int button, int modifiers, int clickCount) {
        this.x = x;
        this.y = y;
        this.button = button;
        this.modifiers = modifiers;
        this.clickCount = clickCount;
    }

    /** Converts an AWT mouse event of the canvas component. */
    public CanvasMouseEvent(MouseEvent e) {
        // getModifiersEx is used, so the modifiers are the extended *_DOWN_MASK bits and not the
        // older *_MASK ones.
        this(e.getX(), e.getY(), e.getButton(), e.getModifiersEx(), e.getClickCount());
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getButton() {
        return button;
    }

    /** The extended modifiers ({@code InputEvent.*_DOWN_MASK}). */
    public int getModifiers() {
        return modifiers;
    }

    public int getClickCount() {
        return clickCount;
    }
}
