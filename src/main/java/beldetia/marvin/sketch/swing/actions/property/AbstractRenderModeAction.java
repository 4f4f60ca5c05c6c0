package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Switches the panel to one rendering style (wireframe, wireframe with knobs, sticks, ball and
 * stick, spacefill); the action shows itself selected while that style is in use.
 */
@SuppressWarnings("serial")
public abstract class AbstractRenderModeAction extends AbstractPropertyAction {

    private final RenderingStyle style;

    protected AbstractRenderModeAction(RenderingStyle style) {
        // Must match the property name the panel reports for a change of rendering; otherwise the
        // selected state stops following it.
        super("rendering");
        this.style = style;
    }

    protected AbstractRenderModeAction(SketchPanel panel, RenderingStyle style) {
        super(panel, "rendering");
        this.style = style;
        // Called only once style is set, since the super constructor runs before this field
        // exists.
        propertyChanged();
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setRendering(style.toString());
        // Updates at once, also when the panel reports no change because the style was already in
        // use.
        propertyChanged();
    }

    @Override
    protected void propertyChanged() {
        // Case is ignored when comparing the enum's text with the panel's rendering text.
        putValue(Action.SELECTED_KEY, style.toString().equalsIgnoreCase(getPanel().getRendering()));
    }
}
