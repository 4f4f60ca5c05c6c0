/*
 * Render-mode action that hands the wireframe-with-knobs style to its base class from both
 * constructors, with or without a panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.sketch.swing.SketchPanel;

public class WireframeAndKnobsRenderingAction extends AbstractRenderModeAction {
    public WireframeAndKnobsRenderingAction(SketchPanel panel) {
        super(panel, RenderingStyle.WIREKNOBS);
    }

    public WireframeAndKnobsRenderingAction() {
        super(RenderingStyle.WIREKNOBS);
    }
}
