/*
 * Swing action that opens the NMR spectrum viewer window, or shows a warning over the sketch panel
 * when the viewer has no frame to show. Unlike the prediction actions, it never reads the panel's
 * molecule.
 */
package beldetia.marvin.sketch.swing.actions.calculation;

import beldetia.calculations.ui.nmr.viewer.NMRSpectrumView;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class SpectrumViewAction extends AbstractAction implements SketchPanelAware {
    
    private SketchPanel parent;
    
    public SpectrumViewAction(SketchPanel sketchPanel) {
        super("NMR Spectrum Viewer");
        this.parent = sketchPanel;
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
    }
    
    public SpectrumViewAction() {
        this(null);
    }
    
    @Override
    public void setSketchPanel(SketchPanel parent) {
        this.parent = parent;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        NMRSpectrumView nsv = new NMRSpectrumView();
        // A null frame is treated as a viewer that cannot be shown; in that case the panel serves
        // only as the parent of the warning dialog.
        if (nsv.getFrame() != null) {
            nsv.getFrame().setVisible(true);
        } else {
            JOptionPane.showMessageDialog(parent, "Cannot display this spectrum.", "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }
}
