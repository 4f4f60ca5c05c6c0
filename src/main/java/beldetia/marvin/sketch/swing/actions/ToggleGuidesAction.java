/*
 * Toggles visibility of guide lines on the sketch canvas, mirrors the new state in the action's
 * selected flag and repaints. When guides are turned on while none are defined, it first seeds one
 * vertical and one horizontal guide.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.canvas.guides.GuideLine;
import beldetia.marvin.sketch.swing.canvas.guides.GuideSettings;
import beldetia.marvin.sketch.swing.canvas.guides.Orientation;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleGuidesAction extends AbstractSketchAction {

    private static final long serialVersionUID = 8760218925225837287L;

    public ToggleGuidesAction() {
	super();
	init();
    }

    public ToggleGuidesAction(SketchPanel pan) {
	super(pan);
	init();
    }

    private void init() {
	// Not a radio-group item, so its selected flag tracks guide visibility on its own.
	AbstractExtendedAction.setRadio(this, false);
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
	GuideSettings settings = getPanel().getCanvas().getGuideSettings();
	settings.toggleGuides();
	AbstractExtendedAction.setSelected(this, settings.isGuidesVisible());
	// Seeding happens only after toggling on, and only when no lines exist, so guides added
	// earlier are kept.
	if (settings.isGuidesVisible() && !settings.hasGuideLines()) {
	    settings.addGuideLine(new GuideLine(Orientation.VERTICAL));
	    settings.addGuideLine(new GuideLine(Orientation.HORIZONTAL));
	}
	getPanel().getCanvas().repaint();
    }
}
