/*
 * Zoom-out action that stays enabled only while the normalized scale is above the bottom zoom
 * step. It rechecks through propertyChanged and, when triggered, moves to the next lower step
 * through a ZoomModel created on first use.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class ZoomOutAction extends AbstractPropertyAction {

	private ZoomModel model;
	
	public ZoomOutAction() {
		super("scale");
	}
	
	public ZoomOutAction(SketchPanel panel) {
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
		setEnabled(getModel().canZoomOut());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getModel().zoomOut();
	}
}
