package beldetia.marvin.common.swing.modules;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The zoom dialog of the sketcher: the magnification in percent of the default scale, or "Fit" to scale
 * the structure to the window.
 */
public class Fit {

    private final SketchPanel panel;

    public Fit(SketchPanel panel) {
        this.panel = panel;
    }

    /** Shows the dialog and applies the chosen magnification. */
    public void show() {
        // Current zoom as a percent of the default scale, e.g. a scale of twice
        // DEFAULT_PAINT_SCALE gives 200.
        int percent = (int) Math.round(panel.getScale() / MolPainterCommon.DEFAULT_PAINT_SCALE * 100);
        // Raised to at least 1, since the model's minimum is 1.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(Math.max(1, percent), 1, 10000, 10));
        JButton fit = new JButton("Fit to Window");
        // A one-element array, because the lambda can only capture effectively final locals.
        boolean[] fitted = {false};
        fit.addActionListener(e -> {
            fitted[0] = true;
            panel.autoScale();
            // Shows the fitted zoom, so that OK keeps the fitted scale.
            spinner.setValue((int) Math.round(panel.getScale() / MolPainterCommon.DEFAULT_PAINT_SCALE * 100));
        });
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.add(new JLabel("Zoom (%):"));
        p.add(spinner);
        p.add(fit);
        int r = JOptionPane.showConfirmDialog(panel, p, "Zoom", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r == JOptionPane.OK_OPTION) {
            // The reverse of the percent above, e.g. 150 gives 1.5 times DEFAULT_PAINT_SCALE.
            panel.setScale(((Integer) spinner.getValue()) * MolPainterCommon.DEFAULT_PAINT_SCALE / 100.0);
        }
    }
}
