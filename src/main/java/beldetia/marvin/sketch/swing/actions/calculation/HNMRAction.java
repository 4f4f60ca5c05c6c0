/*
 * Swing action that starts a proton NMR prediction for the molecule in its sketch panel; the panel
 * comes from the constructor or from setSketchPanel, and the no-argument constructor leaves it
 * null until set.
 */
package beldetia.marvin.sketch.swing.actions.calculation;

import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.NMRPrediction;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class HNMRAction extends AbstractAction implements SketchPanelAware {
    
    private SketchPanel parent;
    
    public HNMRAction(SketchPanel parent) {
        super("HNMR Prediction");
        this.parent = parent;
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
    }

    public HNMRAction() {
        this(null);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The panel is both the prediction's parent and the source of the molecule, which is read
        // at the moment the action fires.
        NMRPrediction np = new NMRPrediction(parent, NMRSpectrum.Nucleus.H1);
        np.predict(parent.getMol());
    }
    
    @Override
    public void setSketchPanel(SketchPanel parent) {
        this.parent = parent;
    }
    
}
