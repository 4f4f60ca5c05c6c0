/*
 * Main result panel that lays out the molecule view and the info tabs on the left, the pH chart on
 * the right and a status bar below. setSolubility passes one result to the chart, the info pane
 * and the molecule viewer, and keeps it for exportPDF. Pointer moves over the chart are turned
 * into an "X = …; Y = …" text in status bar slot 3. Molecule-update events from the viewer are
 * fired again from this panel under the same property name.
 */
package beldetia.calculations.ui.solubility.result;

import beldetia.calculations.ui.TextStatusBar;
import beldetia.calculations.ui.solubility.SolubilityPredictionSettings;
import beldetia.calculations.ui.solubility.SolubilityReporter;

import com.lowagie.text.Rectangle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class SolubilityResultView extends JPanel {
    /**
     * Shared by all instances; formats with grouping and two decimals, so 1234.5 becomes
     * "1,234.50" and 0.004 becomes "0.00".
     */
    public static DecimalFormat formatter = new DecimalFormat("#,##0.00");
    public static final String PROPERTY_KEY_MOLECULE_UPDATE = "moleculeUpdatePropertyKey";
    private final SolubilityPredictionSettings settings;
    
    private SolubilityMoleculeViewer moleculeViewer;
    private JSplitPane mainSplitPane;
    private SolubilityChartComponent chart;
    private SolubilityInfoPane infoArea;
    private TextStatusBar statusBar;
    private JSplitPane moleculePane;
    private SolubilityResult result;
    
    public SolubilityResultView(SolubilityPredictionSettings settings) {
        this.settings = settings;
        this.setLayout(new BorderLayout());
        this.setMinimumSize(new Dimension(400,300));
        this.add(getMainSplitPane(), BorderLayout.CENTER);
        this.add(getStatusBar(), BorderLayout.SOUTH);
    }
    
    private TextStatusBar getStatusBar(){
        if(statusBar == null){
            statusBar = new TextStatusBar(new int[]{10,20,5,-1,10});
        }
        return statusBar;
    }
    
    public SolubilityMoleculeViewer getMoleculeViewer(){
        if(moleculeViewer == null){
            moleculeViewer = new SolubilityMoleculeViewer(settings);
            moleculeViewer.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Re-fires from this panel with old false and new true; the values differ, so
                    // listeners are always notified.
                    if(evt.getPropertyName().equals(PROPERTY_KEY_MOLECULE_UPDATE)){
                        firePropertyChange(PROPERTY_KEY_MOLECULE_UPDATE, false, true);
                    }
                }
            });
        }
        return moleculeViewer;
    }
    
    private JSplitPane getMainSplitPane(){
        if(mainSplitPane == null){
            // Preferred size is set before the split pane is built so the chart starts wider than
            // the molecule side.
            getChart().setPreferredSize(new Dimension(700,300));
            
            mainSplitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true
                                          , getMoleculePane(), getChart());
            // A resize weight of 0.3 gives the left side 30% of any extra width when the window
            // grows.
            mainSplitPane.setResizeWeight(0.3);
            mainSplitPane.setDoubleBuffered(true);
            mainSplitPane.setContinuousLayout(true);
        }
        return mainSplitPane;
    }
    
    private JSplitPane getMoleculePane(){
        if(moleculePane == null){
            getMoleculeViewer().setPreferredSize(new Dimension(300, 300));
            
            moleculePane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, true
                                         , getMoleculeViewer(), getInfoArea());
            // A weight of 0.5 shares extra height equally between the molecule view and the info
            // tabs.
            moleculePane.setResizeWeight(0.5);
            moleculePane.setDoubleBuffered(true);
            moleculePane.setContinuousLayout(true);
        }
        return moleculePane;
    }
    
    private SolubilityInfoPane getInfoArea(){
        if(infoArea == null){
            infoArea = new SolubilityInfoPane(settings);
        }
        return infoArea;
    }
    
    private SolubilityChartComponent getChart(){
        if(chart == null){
            chart = new SolubilityChartComponent(settings);
            chart.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if(SolubilityChartComponent.PROPERTY_KEY_MOUSE_LOCATION.equals(evt.getPropertyName())){
                        // The cast relies on the chart firing a Point2D.Double for this property
                        // name.
                        Point2D.Double point = (Point2D.Double) evt.getNewValue();
                        StringBuilder builder = new StringBuilder();
                        builder.append("X = ");
                        builder.append(SolubilityResultView.formatter.format(point.getX()));
                        builder.append("; Y = ");
                        builder.append(SolubilityResultView.formatter.format(point.getY()));
                        builder.append(" ");
                        builder.append(settings.getUnit().toString());
                        
                        // Slot 3 holds the pointer readout, so other slots keep their own text.
                        getStatusBar().setComponentAt(3, builder.toString());
                    }
                }
            });
        }
        return chart;
    }
    
    /**
     * Without keepSettingsInReport the reporter gets only the result, page size and settings; with
     * it, the molecule viewer and the chart's Drawable are passed too. An IOException is only
     * printed, so the caller gets no signal that the export failed.
     */
    public void exportPDF(String absolutePath, Rectangle reportPageSize, boolean keepSettingsInReport){
        SolubilityReporter reporter = null;
        if(!keepSettingsInReport){
            reporter = new SolubilityReporter(result, reportPageSize, settings);
        }else{
            reporter = new SolubilityReporter( getMoleculeViewer(),getChart().getDisplay(),result, reportPageSize
                                             , settings);
        }
        
        try {
            reporter.report(absolutePath, true);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Stores the result for exportPDF, then updates the chart, the info tabs and the molecule view
     * in that order before repainting.
     */
    public void setSolubility(SolubilityResult solubilityResult){
        result = solubilityResult;
        getChart().setSolubility(solubilityResult);
        getInfoArea().setSolubility(solubilityResult);
        getMoleculeViewer().setMolecule(solubilityResult.getMolecule());
        
        repaint();
    }
}
