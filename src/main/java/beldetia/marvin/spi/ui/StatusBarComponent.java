package beldetia.marvin.spi.ui;

import beldetia.marvin.sketch.swing.SketchPanel;

import javax.swing.JComponent;

/**
 * A component of the sketcher's status bar, found as a service
 * ({@code META-INF/services/beldetia.marvin.spi.ui.StatusBarComponent}).
 */
public interface StatusBarComponent {

    /** The component for the panel's status bar. */
    JComponent getComponent(SketchPanel panel);

    /** The position in the status bar (an index among the components already there). */
    int getOrder();
}
