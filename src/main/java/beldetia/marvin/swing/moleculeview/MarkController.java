package beldetia.marvin.swing.moleculeview;

/**
 * How a {@link MarkableMoleculeViewComponent} reports the atoms under the pointer: hovering fires
 * {@code "atomHovered"} (the atom index, -1 when none), clicking with the given mouse button fires
 * {@code "atomClicked"}.
 */
public class MarkController {

    /**
     * The settings are final; to change them, pass a new controller to setMarkController.
     */
    private final boolean hoverEnabled;
    /**
     * Compared with MouseEvent.getButton(), so only clicks of exactly this button are reported.
     */
    private final int clickButton;
    /**
     * Hover and click reporting are independent: either can be on without the other.
     */
    private final boolean clickEnabled;

    /**
     * @param hoverEnabled whether hovering is reported
     * @param clickButton the mouse button of clicks ({@link java.awt.event.MouseEvent#BUTTON1} ...)
     * @param clickEnabled whether clicks are reported
     */
    public MarkController(boolean hoverEnabled, int clickButton, boolean clickEnabled) {
        this.hoverEnabled = hoverEnabled;
        this.clickButton = clickButton;
        this.clickEnabled = clickEnabled;
    }

    public boolean isHoverEnabled() {
        return hoverEnabled;
    }

    public int getClickButton() {
        return clickButton;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }
}
