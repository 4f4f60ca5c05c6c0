/*
 * Places the checker status-bar component for a sketch panel into the status bar at position 2,
 * delegating to CheckerStatusbarComponent.getInstance.
 */
package beldetia.marvin.sketch.swing.modules.checker.spi;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.marvin.spi.ui.AbstractStatusBarComponent;

import javax.swing.JComponent;

public class CheckerStatusBarComponentProvider extends AbstractStatusBarComponent {

	@Override
	public JComponent getComponent(SketchPanel panel) {
		return CheckerStatusbarComponent.getInstance(panel);
	}

	@Override
	public int getOrder() {
		return 2;
	}

}
