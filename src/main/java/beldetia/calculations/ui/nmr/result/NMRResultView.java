/*
 * A Swing panel that shows one NMR prediction result: a tautomer and molecule viewer above an info
 * pane on the left, a spectrum chart on the right and a status bar below. The panel keeps the
 * current spectrum, its multiplets and the selected and highlighted multiplets as shared state.
 * Events from the chart, info pane and viewer are routed through setSelection and setHighlight,
 * which pass each change to the other two views. Changes from the prediction settings and target
 * come in through listeners and reach the public setters. setSpectrum must run before those
 * setters, the mouse-location handler or a solvent change, because they all dereference the
 * spectrum field.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.MultiNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.TextStatusBar;
import beldetia.calculations.ui.nmr.NMRPredictionSettings;
import beldetia.calculations.ui.nmr.NMRPredictionTarget;
import beldetia.calculations.ui.nmr.report.PDFReporter;
import beldetia.calculations.ui.nmr.solvents.NMRSolventDictionary;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility;
import beldetia.calculations.ui.nmr.tautomers.TautomerInfo;
import beldetia.calculations.ui.nmr.tautomers.TautomerViewer;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.struc.Molecule;

import com.lowagie.text.Rectangle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

public class NMRResultView extends JPanel {


    /**
     * Fired by setSpectrum, with the previous molecule (or null on the first call) as the old
     * value and the new molecule as the new value.
     */
    public static final String PROPERTY_KEY_MOLECULE = "molecule";
    /**
     * Relayed unchanged from the molecule viewer, fired as false to true so that it always counts
     * as a change.
     */
    public static final String PROPERTY_KEY_MOLECULE_UPDATE = "moleculeUpdatePropertyKey";

    public static final String PROPERTY_KEY_TAUTOMER_CHANGE = "tautomerUpdatePropertyKey";

    private TautomerViewer moleculeViewer;
    private JSplitPane mainSplitPane;
    private JSplitPane moleculePane;
    private NMRChartComponent chart;
    private NMRInfoPane infoArea;
    private TextStatusBar statusBar;

    /**
     * Built in setSpectrum from the base spectrum. updateSpectrum adds solvent and tautomer
     * spectra to it.
     */
    private MultiNMRSpectrum spectrum;

    /**
     * Taken from spectrum after updateSpectrum has run. Keyboard navigation searches this array by
     * chemical shift.
     */
    private Multiplet[] multiplets;
    /**
     * Selected and highlighted multiplets shared by all three views. They change only through
     * setSelection and setHighlight.
     */
    private Multiplet selected;
    private Multiplet highlighted;
    private final NMRPredictionSettings settings;
    private final NMRPredictionTarget target;


	/**
	 * Chooses which table or image copyToClipBoard places on the clipboard.
	 */
	public enum ComponentType{
		SPECTRUM, MOLECULE, COUPLINGINFO, ATOMINFO, MULTIPLET, GUIDE
	}
	
    public NMRResultView(NMRPredictionSettings settings, NMRPredictionTarget target) {
        this.settings = settings;
        this.target = target;
        this.setLayout(new BorderLayout());
        this.setMinimumSize(new Dimension(400, 300));
        this.add(getMainSplitPane(), BorderLayout.CENTER);
        this.add(getStatusBar(), BorderLayout.SOUTH);
        setKeyShortcuts();
        
        // A null property name follows the JavaBeans convention that any property may have
        // changed, so all four values are read back from the settings. A named event carries the
        // new value, which is cast and unboxed.
        settings.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
            	if (evt.getPropertyName() == null) {
            		setCoupling( NMRResultView.this.settings.isCouplingNeeded() );
            		setFrequency( NMRResultView.this.settings.getFrequency() );
            		setImplicitHMode( NMRResultView.this.settings.isImplicitHMode() );
            		setMeasurementUnit( NMRResultView.this.settings.getUnit() );
            	}
            	else if(evt.getPropertyName().equals("coupling")){
            		setCoupling( (Boolean)evt.getNewValue() );
            	}
            	else if(evt.getPropertyName().equals("frequency")){
            		setFrequency( (Double) evt.getNewValue() );
            	}
            	else if(evt.getPropertyName().equals("implicitHmode")){
            		setImplicitHMode( (Boolean) evt.getNewValue() );
            	}
            	else if(evt.getPropertyName().equals("measurementUnit")){
            		setMeasurementUnit( (NMRSpectrum.Unit) evt.getNewValue() );
            	}
            }
        }); 

        // A solvent change rebuilds the combined spectrum. A spectrum must already be set, because
        // updateSpectrum calls spectrum.clear() first.
        target.getSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("solventsChanged".equals(evt.getPropertyName())) {
                    updateSpectrum();
                }
            }
        });
    }
    
    /**
     * Binds Shift+arrow, Shift+Home and Shift+End while the window has focus. Shift+End picks the
     * multiplet with the largest shift and Shift+Home the one with the smallest. Shift+Right moves
     * to the next lower shift and Shift+Left to the next higher. InputMap.put and ActionMap.put
     * replace existing entries, so calling this again from setSpectrum leaves a single binding per
     * key.
     */
    private void setKeyShortcuts(){
        KeyStroke left = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,InputEvent.SHIFT_DOWN_MASK);
        KeyStroke right = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,InputEvent.SHIFT_DOWN_MASK);
        KeyStroke home = KeyStroke.getKeyStroke(KeyEvent.VK_HOME,InputEvent.SHIFT_DOWN_MASK);
        KeyStroke end = KeyStroke.getKeyStroke(KeyEvent.VK_END,InputEvent.SHIFT_DOWN_MASK);
    	
        Action prev = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectPreviousMultiplet();
			}
		};
		
		Action next = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectNextMultiplet();
			}
		};
		
		Action first = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectFirstMultiplet();
			}
		};
		
		Action last = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectLastMultiplet();
			}
		};
		
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(end,"selectFirst");
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(home,"selectLast");
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(left,"selectPrev");
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(right,"selectNext");
		getActionMap().put("selectFirst", first);
		getActionMap().put("selectLast", last);
		getActionMap().put("selectNext", next);
		getActionMap().put("selectPrev", prev);
	}
    

    /**
     * Lazily created. The slots used here are 0 for the nucleus, 1 for the unit, 2 for the
     * frequency and 5 for the mouse position.
     */
    private TextStatusBar getStatusBar() {
        if (statusBar == null) {
            statusBar = new TextStatusBar(new int[]{10, 20, 20, 20, 5, -1, 10});
        }
        return statusBar;
    }

    /**
     * Lazily created viewer. Its events are forwarded to this panel's selection and highlight
     * state.
     */
    private TautomerViewer getMoleculeViewer() {
        if (moleculeViewer == null){
            moleculeViewer = new TautomerViewer(settings,target);

            moleculeViewer.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if(evt.getPropertyName().equals(PROPERTY_KEY_MOLECULE_UPDATE)){
                        // Re-fires the viewer's update under this panel's own name so that
                        // listeners on the panel are notified.
                        firePropertyChange(PROPERTY_KEY_MOLECULE_UPDATE,false,true);
                    }        			
                    else if(evt.getPropertyName().equals("highlightIsModified")){
                        if(evt.getNewValue() == null){
                            setHighlight(null);
                        }
                        else{
                            setHighlight((Multiplet) evt.getNewValue());
                        }
                    }
                    else if(evt.getPropertyName().equals("selectionIsModified")){
                        setSelection((Multiplet)evt.getNewValue());
                    }
                    // Runs after every viewer event, whatever its name. Nucleus H1 shows as "1H"
                    // and any other nucleus shows as "13C".
                    getStatusBar().setComponentAt(0, "Nucleus: " +
                    		(NMRResultView.this.settings.getNucleus() == NMRSpectrum.Nucleus.H1 ? "1H" : "13C"));
                }
            });
        }
        return moleculeViewer;
    }

    /**
     * Places the molecule pane on the left and the chart on the right. A resize weight of 0.3
     * gives the left side 30% of any extra width.
     */
    private JSplitPane getMainSplitPane() {
        if (mainSplitPane == null) {
            this.getChart().setPreferredSize(new Dimension(700, 300));

            mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true, getMoleculePane(),getChart());
            mainSplitPane.setResizeWeight(0.3);
            mainSplitPane.setDoubleBuffered(true);
            mainSplitPane.setContinuousLayout(true);
        }
        return mainSplitPane;
    }

    private NMRChartComponent getChart() {
        if (chart == null) {
            chart = new NMRChartComponent(settings);
            chart.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Shows the cursor position in status slot 5 using the shared formatter, so
                    // its decimals follow setDecimalCount. The X label uses the current spectrum's
                    // unit.
                    if ("mouseLocation".equals(evt.getPropertyName())) {
                        Point2D.Double point = (Point2D.Double)evt.getNewValue();
                        StringBuilder builder = new StringBuilder("X = ");
                        builder.append(SpectrumUtility.formatter.format(point.getX()));
                        builder.append(" ");
                        builder.append(spectrum.getUnit().toString());
                        builder.append("; Y = ");
                        builder.append(SpectrumUtility.formatter.format(point.getY()));
                        getStatusBar().setComponentAt(5, builder.toString());
                    }
                    else if ("selection".equals(evt.getPropertyName())) {
                        setSelection((Multiplet)evt.getNewValue());
                    }
                    else if ("highlight".equals(evt.getPropertyName())) {
                    	setHighlight((Multiplet)evt.getNewValue());
                    }
                }
            });
        }
        return chart;
    }

    /**
     * Stacks the molecule viewer over the info pane. They split extra height evenly.
     */
    private JSplitPane getMoleculePane() {
        if (moleculePane == null) {
            getMoleculeViewer().setPreferredSize( new Dimension(300, 300));
            moleculePane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                    true,
                    getMoleculeViewer(),
                    getInfoArea());
            moleculePane.setResizeWeight(0.5);
            moleculePane.setDoubleBuffered(true);
            moleculePane.setContinuousLayout(true);
        }
        return moleculePane;
    }

    private NMRInfoPane getInfoArea() {
        if (infoArea == null) {
            infoArea = new NMRInfoPane();
            infoArea.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("selection".equals(evt.getPropertyName())) {
                        setSelection((Multiplet) evt.getNewValue());
                    }
                    else if ("atomSelection".equals(evt.getPropertyName())) {
                        setSelection(null);
                        setHighlight(null);
                        selectAtomPair((int[]) evt.getNewValue());
                    }
                }
            });
        }
        return infoArea;
    }

    /**
     * Settings are applied to the base spectrum before it is wrapped. The previous molecule is
     * saved first so the property event can report old and new. Hz gets 0 decimals and any other
     * unit gets 2. Multiplets are read only after updateSpectrum has merged in solvents and
     * tautomers, so the chart, info pane and viewer all receive the same combined array.
     * keepSettings is passed straight to the chart.
     */
    public void setSpectrum(NMRSpectrum base, boolean keepSettings) {
    	settings.applySettings(base);
        Molecule last = spectrum == null ? null : spectrum.getMolecule();
        setDecimalCount(base.getUnit() == NMRSpectrum.Unit.Hz ? 0 : 2);
        spectrum = new MultiNMRSpectrum(base);
        updateSpectrum();
        multiplets = spectrum.getMultiplets();
        getChart().setSource(spectrum, multiplets,keepSettings);
        
        getInfoArea().setSpectrum(spectrum, multiplets, isCouplingConstantsAvailable());

        getMoleculeViewer().setMolecule(spectrum.getMolecule(), multiplets,false);
        // PropertyChangeSupport does not fire when old and new are equal and non-null, so setting
        // the same molecule again sends no event.
        firePropertyChange(PROPERTY_KEY_MOLECULE,last,spectrum.getMolecule());

        getStatusBar().setComponentAt(1, "Unit: " + spectrum.getUnit().toString());
        getStatusBar().setComponentAt(2, "Frequency: " + spectrum.getFrequency() + " MHz");
        // Re-binds the keys. The actions still call this panel's methods.
        setKeyShortcuts();
    }

    /**
     * Rebuilds the combined spectrum from scratch. Each solvent listed on the target is added with
     * weight 1. Each tautomer marked as needed, other than the selected one, is added with weight
     * equal to its multiplier divided by the selected tautomer's multiplier. For example, a
     * tautomer whose multiplier is twice the selected one's is added with weight 2. The chart then
     * reloads, and the current selection is applied again so it survives the rebuild.
     */
    private void updateSpectrum() {
        spectrum.clear();
        if (target.getSolvents() != null && !target.getSolvents().isEmpty()) {
            for (String name : target.getSolvents()) {
                NMRSpectrum solvent = NMRSolventDictionary.getSolventSpectrum(name, spectrum.getNucleusType());
                spectrum.addSpectrum(solvent, 1);
            }
        }
        if(target.getTautomers() != null && !target.getTautomers().isEmpty()){
            TautomerInfo base = target.getTautomers().get(target.getSelectedIndex());
            for(int i=0;i<target.getTautomers().size();i++){
                if(i != target.getSelectedIndex() ) {
                    TautomerInfo tautomer = target.getTautomers().get(i);
                    if(tautomer.isNeeded()){
                        NMRSpectrum tautomerSpectrum = TautomerInfo.getSpectrum(tautomer, spectrum.getNucleusType());
                        spectrum.addSpectrum(tautomerSpectrum, tautomer.getMultiplier()/base.getMultiplier());
                    }
                }
            }
        }
        getChart().reload(true,true);
        getChart().select(selected);
    }


    /**
     * Propagates only when the new value differs from the current one, compared with equals and
     * allowing for null. A view that reports the same multiplet back after being told of it
     * therefore causes no further round. The order is info pane, then viewer, then chart.
     */
    private void setSelection(Multiplet multiplet) {
        boolean modifyNeeded = false;
        modifyNeeded |= selected == null && multiplet != null;
        modifyNeeded |= selected != null && multiplet == null;
        modifyNeeded |= selected != null && multiplet != null && !selected.equals(multiplet);
        if (modifyNeeded) {
            selected = multiplet;
            getInfoArea().select(multiplet);
            getMoleculeViewer().select(multiplet);
            chart.select(multiplet);
        }
    }

    /**
     * Same change check as setSelection, applied to the hover highlight. The order is viewer, then
     * chart, then info pane.
     */
    private void setHighlight(Multiplet multiplet) {
        boolean modifyNeeded = false;
        modifyNeeded |= highlighted == null && multiplet != null;
        modifyNeeded |= highlighted != null && multiplet == null;
        modifyNeeded |= highlighted != null && multiplet != null && !highlighted.equals(multiplet);
        if (modifyNeeded) {
            highlighted = multiplet;
            getMoleculeViewer().highlight(multiplet);
            getChart().highlight(multiplet);
            getInfoArea().highlight(multiplet);
        }
    }

    /**
     * Expects at least two indexes. The first two are treated as the atom pair.
     */
    private void selectAtomPair(int[] indexes) {
        getMoleculeViewer().selectAtomPair(indexes[0], indexes[1]);
    }


    /**
     * Turns coupling on or off in the spectrum, then refreshes atom labels, the chart and the info
     * pane. The flag is also passed to the info pane as coupling availability.
     */
    public void setCoupling(boolean coupling) {
        spectrum.setCouplingNeeded(coupling);
        getMoleculeViewer().updateAtomLabels();
        getChart().reload(true, true);
        getInfoArea().setSpectrum(spectrum, multiplets, coupling);
    }

    /**
     * The multiplier is the old domain maximum divided by the new one, and the chart reloads with
     * its inverse. For example, if the domain maximum doubles, the multiplier is 0.5 and the chart
     * scales by 2. Any loaded reference spectrum is converted to the same unit so the two curves
     * stay comparable.
     */
    public void setMeasurementUnit(NMRSpectrum.Unit type){
        double multiplier = spectrum.getDomainMax();
        if(type == NMRSpectrum.Unit.Hz){
            setDecimalCount(0);
        }
        else{
            setDecimalCount(2);
        }
    	spectrum.setUnit(type);
        multiplier /= spectrum.getDomainMax();
        if(getReferenceSpectrum() != null){
            getReferenceSpectrum().setUnit(type);
        }
        getInfoArea().update();
        getChart().reload(1/multiplier,true);
        getMoleculeViewer().updateAtomLabels();
        getStatusBar().setComponentAt(1, "Unit: " + spectrum.getUnit().toString());
    }

    /**
     * Reports exactly the settings' coupling flag.
     */
    private boolean isCouplingConstantsAvailable(){
        if(settings.isCouplingNeeded()){
            return true;
        }
        else{
            return false;
        }
    }


    /**
     * Switches implicit-hydrogen handling, then refreshes the chart and info pane. The molecule is
     * passed to the viewer again with its third argument set to true, unlike the false used in
     * setSpectrum.
     */
    public void setImplicitHMode(boolean mode) {
    	spectrum.setImplicitHydrogenMode(mode);
        getChart().reload(true, true);
        getInfoArea().update();
        getMoleculeViewer().setMolecule(spectrum.getMolecule(), multiplets,true);
    }


    /**
     * The ratio of domain maxima is computed as in setMeasurementUnit. The chart is rescaled by
     * that ratio only when the unit is Hz. In any other unit it does a plain reload.
     */
    public void setFrequency(double frequency) {
        double multiplier = spectrum.getDomainMax();
        spectrum.setFrequency(frequency);
        multiplier /= spectrum.getDomainMax();

    	if(spectrum.getUnit() == NMRSpectrum.Unit.Hz){
            getChart().reload(1/multiplier,true);
        }
    	else{
            getChart().reload(true, true);
        }
        getInfoArea().update();
        setHighlight(highlighted);
        setSelection(selected);
        getStatusBar().setComponentAt(2, "Frequency: " + frequency + " MHz");
        getMoleculeViewer().updateAtomLabels();
    }

    /**
     * An IOException is reported to the user in a dialog and not rethrown.
     */
    public void exportJCAMP(String path){
        try {
            SpectrumUtility.exportJCAMP(spectrum, path);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "The selected file could not be exported!", "Export error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Reads a measured spectrum, passing the prediction's range maximum, and converts it to the
     * displayed unit if needed. It then becomes the chart's reference spectrum. Returns true on
     * success, or false after an error dialog when an IOException occurs.
     */
    public boolean importJCAMP(String path){
        try {
            MeasuredNMRSpectrum reference = SpectrumUtility.importJCAMP(path, spectrum.getRangeMax());
            if(spectrum.getUnit() != reference.getUnit()){
                reference.setUnit(spectrum.getUnit());
            }
            getChart().setReferenceSpectrum(reference);
            return true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "The selected file could not be imported!", "Import error", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }
    
    public void export(String path, String format, String propertyName){
        try {
            SpectrumUtility.export(spectrum, path, format, propertyName);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "The selected file could not be exported!", "Export error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void removeReferenceSpectrum(){
        getChart().setReferenceSpectrum(null);
    }


    public void verticalZoomIn(){
        getChart().verticalZoomIn();
    }

    public void verticalZoomOut(){
        getChart().verticalZoomOut();
    }

    public void horizontalZoomIn(){
        getChart().horizontalZoomIn();
    }

    public void horizontalZoomOut(){
        getChart().horizontalZoomOut();
    }

    public void resetZoom(){
        getChart().resetZoom();
    }

    /**
     * Reads the chart field directly, so it needs the chart to have been created, which the
     * constructor does.
     */
    public MeasuredNMRSpectrum getReferenceSpectrum(){
        return chart.getReferenceSpectrum();
    }

    public NMRSpectrum.Nucleus getNucleusType(){
        return settings.getNucleus();
    }

    /**
     * Sets the shared SpectrumUtility formatter, which is used by status-bar coordinates and by
     * any other code using that formatter.
     */
    public void setDecimalCount(int count){
        SpectrumUtility.setFormatter(count);
    }
    
    
    /**
     * With keepViewSettings, the report is built from the live viewer and the chart's preview and
     * display components, so it shows what is on screen. Otherwise it is drawn from the spectrum
     * alone with the colours from the settings. An IOException is only printed, with no dialog.
     */
    public void exportPDF(String path, Rectangle pageSize, boolean keepViewSettings){
    	PDFReporter reporter;
    	try {
    		if(keepViewSettings){
    	    	reporter = new PDFReporter(moleculeViewer, chart.getPreview(), chart.getDisplay(), spectrum, pageSize);
    		}
    		else{
                reporter = new PDFReporter(spectrum, pageSize, 
                		settings.getSpectrumColor(), settings.getIntegralColor());
    		}
        	reporter.report(path, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public void copyToClipBoard(ComponentType type){
    	switch (type) {
		case ATOMINFO:
			getInfoArea().copyAtomInfoToClipBoard();
			break;
		case COUPLINGINFO:
			getInfoArea().copyCouplingInfoToClipBoard();
			break;
		case MULTIPLET:
			getInfoArea().copyMultipletInfoToClipBoard();
			break;
		case MOLECULE:
			ClipboardHandler.putImageToClipboard(getMoleculeViewer().getImage());
			break;
		case GUIDE:
			// GUIDE copies the chart's preview image, while SPECTRUM copies the main display
			// image.
			ClipboardHandler.putImageToClipboard(getChart().getPreview().getImage());
			break;
		case SPECTRUM:
			ClipboardHandler.putImageToClipboard(getChart().getDisplay().getImage());
			break;

		default:
			break;
		}
    }
    
    /**
     * Picks the multiplet with the largest shift. The strict comparison keeps the earliest one
     * when shifts are tied. With shifts 7.2, 3.1 and 1.0, the result is 7.2. Nothing is selected
     * if the array is empty.
     */
    private void selectFirstMultiplet(){
		Multiplet toBeSelected = null;
		for (Multiplet aMultiplet : multiplets) {
			if (toBeSelected == null) {
				toBeSelected = aMultiplet;
			} else if (toBeSelected.getShift() < aMultiplet.getShift()) {
				toBeSelected = aMultiplet;
			}
		}
		setSelection(toBeSelected);
    }
    
    /**
     * Finds the largest shift strictly below the selected one. With shifts 7.2, 3.1 and 1.0 and
     * 3.1 selected, it moves to 1.0. At the lowest shift nothing changes, and multiplets sharing
     * the current shift are skipped.
     */
    private void selectNextMultiplet(){

		if (selected == null) {
			selectFirstMultiplet();
		} else {
			Multiplet toBeSelected = null;
			for (Multiplet aMultiplet : multiplets) {
				if (aMultiplet.getShift() < selected.getShift()) {
					if (toBeSelected == null) {
						toBeSelected = aMultiplet;
					}
					if (toBeSelected.getShift() < aMultiplet.getShift()) {
						toBeSelected = aMultiplet;
					}
				}
			}
			if (toBeSelected != null) {
				setSelection(toBeSelected);
			}

		}
    }
    
    /**
     * Mirror of selectNextMultiplet. It finds the smallest shift strictly above the current one,
     * so from 3.1 it moves to 7.2. With no selection, both directions start from the largest
     * shift.
     */
    private void selectPreviousMultiplet(){
		if (selected == null) {
			selectFirstMultiplet();
		} else {
			Multiplet toBeSelected = null;
			for (Multiplet aMultiplet : multiplets) {
				if (aMultiplet.getShift() > selected.getShift()) {
					if (toBeSelected == null) {
						toBeSelected = aMultiplet;
					}
					if (toBeSelected.getShift() > aMultiplet.getShift()) {
						toBeSelected = aMultiplet;
					}
				}
			}
			if (toBeSelected != null) {			
				setSelection(toBeSelected);
			}

		}
    }
    
    /**
     * Picks the multiplet with the smallest shift, keeping the earliest one on ties. With shifts
     * 7.2, 3.1 and 1.0, the result is 1.0.
     */
    private void selectLastMultiplet(){
		Multiplet toBeSelected = null;
		for (Multiplet aMultiplet : multiplets) {
			if (toBeSelected == null) {
				toBeSelected = aMultiplet;
			}
			if (toBeSelected.getShift() > aMultiplet.getShift()) {
				toBeSelected = aMultiplet;
			}
		}
		setSelection(toBeSelected);
    }

    /**
     * These only scale the chart's reference spectrum. The predicted spectrum stays as it is.
     */
    public void scaleDownReference(){
        getChart().scaleDownReference();
    }

    public void scaleUpReference(){
        getChart().scaleUpReference();
    }


    public NMRPredictionSettings getSettings() {
        return settings;
    }

}
