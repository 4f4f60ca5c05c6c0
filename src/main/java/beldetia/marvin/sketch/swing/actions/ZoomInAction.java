/*
 * Zoom-in action that stays enabled only while the normalized scale is below the top zoom step. It
 * rechecks through propertyChanged and, when triggered, moves to the next step through a ZoomModel
 * created on first use.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class ZoomInAction extends AbstractPropertyAction {

	private ZoomModel model;
	
	public ZoomInAction() {
		super("scale");
	}
	
	public ZoomInAction(SketchPanel panel) {
		super(panel, "scale");
		// Evaluated at once, so the initial enabled state matches the panel's current scale.
		propertyChanged();
	}

    private ZoomModel getModel() {
        if (model == null) {
            model = new ZoomModel(getPanel(), MolPainterCommon.DEFAULT_PAINT_SCALE);
        }
        return model;
    }
	
	@Override
	protected void propertyChanged() {
		setEnabled(getModel().canZoomIn());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getModel().zoomIn();
	}
}
