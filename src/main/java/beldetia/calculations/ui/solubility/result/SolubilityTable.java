/*
 * Table that shows a solubility result through a model built by SolubilityUtility, using the unit
 * from the shared settings.
 */
package beldetia.calculations.ui.solubility.result;

import beldetia.calculations.ui.solubility.SolubilityPredictionSettings;
import beldetia.calculations.ui.solubility.SolubilityUtility;

import javax.swing.JTable;

public class SolubilityTable extends JTable{
    private final SolubilityPredictionSettings settings;

    public SolubilityTable(SolubilityPredictionSettings settings) {
        this.settings = settings;
    }
    
    /**
     * Replaces the whole model on each call, using the settings unit in effect at that time, so a
     * unit change is shown only after the next call.
     */
    public void setSolubility(SolubilityResult result){
        setModel(SolubilityUtility.createModel(result,settings.getUnit()));
        repaint();
    }
}
