/*
 * Expresses the sketch panel's scale as a percentage of a default paint scale and drives zooming
 * for actions and the zoom combo box. Stepwise zoom snaps to the next value of a fixed ladder of
 * percentages, optionally keeping the point under the mouse in place. setSelectedItem accepts a
 * typed number or percentage, or one of the localized labels for the whole structure, the
 * selection, the scaffold, an R-group or a chooser for more R-groups. Each zoom runs with editor
 * history switched off, then restores the earlier setting and calls historize before repositioning
 * the scrollbars. getItems builds the combo box list from the panel's current state.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;
import beldetia.util.StringUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ZoomModel {
    
    

    public static final double ZOOM_FACTOR = 1.25;
    
    /**
     * Resource keys; the same keys label items in getItems and recognise them in setSelectedItem,
     * compared case-insensitively.
     */
    private static final String ALL = "all.label";
    private static final String SCAFFOLD = "scaffold.label";
    private static final String SELECTION = "selection.label";
    private static final String MORE = "more.label";
    
    /**
     * At most this many R-group labels are listed directly; a "more" item is added when the
     * molecule has more.
     */
    private static final int MAX_RGROUP_COUNT = 4;
    
    /**
     * Percentages offered in the combo box, highest first; stepping uses the finer ZOOM_VALUES
     * ladder, which must stay in ascending order for the next-level searches.
     */
    private static final int[] VISIBLE_ZOOM_VALUES = {400, 200, 150, 100, 75, 50, 25};
    private static final int[] ZOOM_VALUES = {1, 8, 12, 25, 33, 50, 66, 75, 100, 125, 150, 200, 300, 400, 600, 800, 1200, 1600, 2400, 3200, 6400};

    /**
     * Zooming is bounded by the ladder ends, 1% and 6400%.
     */
    private static final int MIN_ZOOM_VALUE = ZOOM_VALUES[0];
    private static final int MAX_ZOOM_VALUE = ZOOM_VALUES[ZOOM_VALUES.length - 1];
    
    private final double defaultScale;
    private final SketchPanel panel;

    private static final ResourceBundle bundle = ResourceBundle.getBundle(ZoomModel.class.getPackage().getName() + ".resources." + ZoomModel.class.getSimpleName());
    
    /**
     * Both formats use the default locale, so typed and displayed values follow its digits and
     * percent sign.
     */
    private final NumberFormat numberFormat;
    private final NumberFormat percentFormat;


    public ZoomModel(SketchPanel panel, double defaultPaintScale) {
        this.panel = panel;
        numberFormat = NumberFormat.getNumberInstance();
        percentFormat = NumberFormat.getPercentInstance();
        defaultScale = defaultPaintScale;
    }


    public String getSelectedItem() {
        return format(getNormalizedScale(), true);
    }

    
    // current scale as a percentage of the default paint scale
    public int getNormalizedScale() {
        double scale = panel.getScale();
        // Example: a panel scale 1.5 times the default gives 150.0, returned as 150; because of
        // rounding, 149.6 also reads as 150.
        double normalizedScale = scale / defaultScale * 100.0;
        return (int)Math.round(normalizedScale);
    }


    public boolean canZoomIn() {
        return getNormalizedScale() < MAX_ZOOM_VALUE;
    }


    public boolean canZoomOut() {
        return getNormalizedScale() > MIN_ZOOM_VALUE;
    }


    public void zoomOut(int mouseX, int mouseY) {

        if (!canZoomOut()) {
            return;
        }

        // Levels are passed as fractions of the default scale; at 150% the step out is 125%,
        // giving 1.5 and 1.25.
        centeredZoom(mouseX, mouseY, getNormalizedScale() * 0.01, getNextZoomLevelOut(getNormalizedScale()) * 0.01);
    }
    

    public void zoomOut() {

        if (!canZoomOut()) {
            return;
        }

        zoom(getNextZoomLevelOut(getNormalizedScale()) / 100.0);
    }


    private double getNextZoomLevelOut(int zoomValue) {

	    // Scans the ladder from the top for the largest value strictly below the current one, so
	    // both 150 and 140 step to 125; with nothing below, the minimum is returned.
	    for(int i = ZOOM_VALUES.length - 1; i >= 0; i--){
	        if(ZOOM_VALUES[i] < zoomValue){
	            return ZOOM_VALUES[i];
	        }
	    }
	
	    return MIN_ZOOM_VALUE;
	}


    public void zoomIn(int mouseX, int mouseY) {

        if (!canZoomIn()) {
            return;
        }

        centeredZoom(mouseX, mouseY, getNormalizedScale() / 100.0, getNextZoomLevelIn(getNormalizedScale()) / 100.0);
    }
    

    public void zoomIn() {

        if (!canZoomIn()) {
            return;
        }

        zoom(getNextZoomLevelIn(getNormalizedScale()) / 100.0);
	}
	
	
    private double getNextZoomLevelIn(int zoomValue) {

        // Finds the smallest ladder value strictly above the current one, so both 100 and 110 step
        // to 125; past the top, the maximum is returned.
        for (int i = 0; i < ZOOM_VALUES.length; i++) {
            if (ZOOM_VALUES[i] > zoomValue) {
                return ZOOM_VALUES[i];
            }
        }

        return MAX_ZOOM_VALUE;
    }
    

    /**
     * Text that parses as a number is a zoom fraction; otherwise it is matched against the
     * localized labels, and anything else starting with R is treated as an R-group label.
     * Unmatched text only returns focus to the panel.
     */
    public void setSelectedItem(String value) {
        try {
        	double d = parse(value);
            zoom(d);
            panel.requestFocus();
        } catch (ParseException e) {
            if (equals(ALL, value)) {
                zoomAll();
            } else if (equals(SELECTION, value)) {
                zoomSelection();
            } else if (equals(SCAFFOLD, value)) {
                panel.zoomToScaffold();
            } else if (equals(MORE, value)) {
                showMoreDialog();
            } else if (StringUtil.toUpperCase(value).startsWith("R")) {
            	zoomRGroup(value);
            }
            panel.requestFocus();
        }
    }


    private void centeredZoom(int centerX, int centerY, double oldValue, double newValue) {

    	// Example: zooming from 1.0 to 1.25 gives revRatio 0.2, so a mouse 100 pixels right of the
    	// canvas centre gives dx = 20 for adjustScrollbars.
    	double revRatio = 1.0 - oldValue/newValue;
    	
		// The offsets use the canvas size from before the scale changes.
		int dx = (int)Math.round(revRatio * (centerX - panel.getCanvas().getWidth()/2));
		int dy = (int)Math.round(revRatio * (centerY - panel.getCanvas().getHeight()/2));

		doZoom(newValue);

		panel.adjustScrollbars(dx, dy, true, true);
	}


    private void doZoom(double newValue) {
        // The flag returned by setHistorizeEnabled is passed back right after the scale is set, so
        // the caller's history setting is preserved.
        boolean histEnabled = panel.getEditor().setHistorizeEnabled(false);
        panel.setScale(newValue * defaultScale);
        panel.getEditor().setHistorizeEnabled(histEnabled);
    	panel.getEditor().historize(false);
	}

    
    private void zoom(double newValue) {

        doZoom(newValue);

        panel.setScrollbars(true, true);
    }


    private void zoomAll() {

    	boolean histEnabled = panel.getEditor().setHistorizeEnabled(false);
        panel.autoScale();
        panel.getEditor().setHistorizeEnabled(histEnabled);
        panel.getEditor().historize(false);

        panel.setScrollbars(false, true);
	}


    private void zoomSelection() {

    	// Does nothing without a selection; the finally block restores history and the scrollbars
    	// even if fitFragment throws.
    	if (panel.getEditor().hasSelection()) {
    	    boolean histEnabled = panel.getEditor().setHistorizeEnabled(false);
	    	try {
    	        panel.fitFragment(true, null, 0);
    	    } finally {
    	        panel.getEditor().setHistorizeEnabled(histEnabled);
    	        panel.getEditor().historizeAfterZoom(true, null);
    	        panel.setScrollbars(false, true);
    	    }
    	}
    }


    private void showMoreDialog() {

        // Returns quietly when the main molecule has no R-groups.
        if (!RgMoleculeUtil.hasRGroups(getMolecule())) {
            return;
        }

        // Deferred onto the event dispatch thread so the dialog opens after the current event has
        // been handled.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {

                String[] groups = getRGroupLabels();

                Object result = JOptionPane.showInputDialog(panel, bundle.getString("popup.message"), bundle.getString("popup.title"), JOptionPane.PLAIN_MESSAGE, null, groups, groups[0]);

				// A cancelled dialog returns null and leaves the zoom unchanged.
				if (result != null) {
				    zoomRGroup(result.toString());
				}
            }
        });
    }


	private void zoomRGroup(String idString) {

		if (!RgMoleculeUtil.hasRGroups(getMolecule())) {
	        return;
	    }
		long id;
	    Molecule molg = panel.getEditor().getMol();
		RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)molg;
		try{
			// "Rx+Ry" denotes an R-group bridge, otherwise "Rn"
			String[] rgroups = idString.split("\\+");
			if(rgroups.length == 2){
				int id1 = Integer.parseInt(rgroups[0].substring(1).trim());
				int id2 = Integer.parseInt(rgroups[1].substring(1).trim());
				id = rgmol.getRgroupId(new RgroupBridgeId(id1, id2));
			}else{
				id = Long.parseLong(idString.substring(1));
			}
		}catch(Exception e){
			return;
		}
		
		boolean histEnabled = panel.getEditor().setHistorizeEnabled(false);
        int index = getRGroupIndex(rgmol, id);
        // An unknown id restores the history setting and changes nothing; otherwise every member
        // of that group is fitted into view.
        if(index == -1){
        	panel.getEditor().setHistorizeEnabled(histEnabled);
        	return;
        }
        MoleculeGraph[] mg = new MoleculeGraph[rgmol.getRgroupMemberCount(index)];
        for (int i = 0; i < mg.length; i++) {
        	mg[i] = rgmol.getRgroupMemberG(index, i);
        }
        panel.fitFragment(false, mg, (int)id);
        panel.getEditor().setHistorizeEnabled(histEnabled);
        panel.getEditor().historizeAfterZoom(false, mg);
        panel.setScrollbars(false, true);
	}

			
	public String[] getItems() {

		List<String> result = new ArrayList<String>();
		
	    // Order: the visible percentages, then "all" when R-groups are visible, then the selection
	    // item when something is selected, then the scaffold with up to four R-group labels, plus
	    // "more" when there are over four.
	    for (int i = 0; i < VISIBLE_ZOOM_VALUES.length; i++) {
	        result.add(format(VISIBLE_ZOOM_VALUES[i], true));
	    }

	    if (panel.isRgroupsVisible()) {
	        result.add(bundle.getString(ALL));
	    }
	    
	    if (panel.getEditor().hasSelection()) {
	        result.add(bundle.getString(SELECTION));
	    }

	    if (RgMoleculeUtil.hasRGroups(getMolecule())) {
	        result.add(bundle.getString(SCAFFOLD));
	        RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)getMolecule();
	        result.addAll(Arrays.asList(getRGroupLabels(MAX_RGROUP_COUNT)));
	        if (rgmol.getRgroupCount() > MAX_RGROUP_COUNT) {
	            result.add(bundle.getString(MORE));
	        }
	    }

        return result.toArray(new String[result.size()]);
	}


	private String[] getRGroupLabels() {
	    return getRGroupLabels(-1);
	}


	private String[] getRGroupLabels(int maxCount) {

		// Gives an empty array when there are no R-groups or the editor's molecule is not an
		// R-group graph; a maxCount of zero or less means no limit.
		if (!RgMoleculeUtil.hasRGroups(getMolecule()) || !(panel.getEditor().getMol() instanceof RgMoleculeGraphIface)) {
	        return new String[] { };
	    }

        RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)panel.getEditor().getMol();
        int count = rgmol.getRgroupCount();
        if (maxCount > 0) {
            count = Math.min(count, maxCount);
        }
        String[] result = new String[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = rgmol.getRgroupDisplayLabel(i);
        }

		return result;
	}
	
	
	private Molecule getMolecule() {
	    MDocument doc = panel.getEditor().getDocument();
	    // Null when the editor has no document.
	    Molecule mol = doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
        return mol;
    }


	/**
	 * Linear search returning the first index whose R-group id matches, or -1 if none does.
	 */
	private static int getRGroupIndex(RgMoleculeGraphIface rgmol, long id) {
		int k = rgmol.getRgroupCount();
		for(int i = 0; i < k; i++){
			if(rgmol.getRgroupId(i) == id){
				return i;
			}
		}
		return -1;
	}
	

	private String format(double d, boolean percent) {
	    if (percent) {
	        // The percent format multiplies by 100, so 150 is divided first, becoming 1.5 and
	        // printing as 150%.
	        return percentFormat.format(d / 100.0);
	    } else {
	        return numberFormat.format(d);
	    }
	}
	

	private double parse(String value) throws ParseException {
        try {
            // Both paths give a fraction of the default: "150%" parses to 1.5 directly, while
            // "150" fails here and becomes 150 / 100 = 1.5; if both fail, the second
            // ParseException reaches setSelectedItem.
            return percentFormat.parse(value).doubleValue();
        } catch (ParseException e) {
            return numberFormat.parse(value).doubleValue() / 100.0;
        }
    }
	

	private boolean equals(String key, String value) {
	    return bundle.getString(key).equalsIgnoreCase(value);
	}
}
