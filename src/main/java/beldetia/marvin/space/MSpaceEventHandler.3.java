package beldetia.marvin.space;

import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.NodeColor;
import beldetia.marvin.alignment.Visualizable;
import beldetia.marvin.alignment.VolumeOverlapGrid;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.drawing.DrawableFactory;
import beldetia.marvin.space.gui.AlignmentForMSpace;
import beldetia.marvin.space.gui.ColorMapperTool;
import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

public class MSpaceEventHandler implements MouseListener, MouseMotionListener, MouseWheelListener,
                                    KeyListener, DropTargetListener,
                                    DragGestureListener, DragSourceListener{
                                    
	private GraphicScene graphicScene;
	private ColorMapperTool paletteChooser = null;
	private JSpinner isoSpinner = null;
	private static String SURFACE_PROGRESS = "Computing surface...";
	private static String SURFACE_COLOR_PROGRESS = "Coloring surface...";
	private JMSpaceProgressBar progressBar = null;	

	private static String dreidingTypeToString(int colorID) {
		String ret = "";
		// IDs up to 62 map to Dreiding label index colorID-1, for example 5 maps to index 4. The
		// ring-centre codes 1024 and 512 are larger, so they reach the later branches. Any other
		// ID yields an empty string.
		if (colorID-1 <= 61) {
			ret = Dreiding.getDreidingAtomTypeLabel(colorID-1);
		} else if (colorID == 1024) {
			ret = "ALIPHATIC_RINGCENTER"; 
		} else	if (colorID == 512) {
			ret = "AROMATIC_RINGCENTER"; 
		}
		return ret;
	}
	
	/**
	* @param scheme the coloring scheme of the volume
	* @param colorID dreiding type, element number of 
	* the atom, or the id of the overlapping molecule, used 
	* to determine the color of the volume
	*/
	private float[] getVolumeColor(AlignmentProperties.ColoringScheme scheme, int colorID) {
		// The colorID is read according to the scheme. With SAME it is a molecule ID or count, not
		// an atom type.
		if (scheme == AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES){
			return Colors.dreidingTypeToColor(colorID);
		} else if (scheme == AlignmentProperties.ColoringScheme.PHARMACOPHORE){
			return Colors.pharmaTypeToColor(colorID);		
		} else if (scheme == AlignmentProperties.ColoringScheme.ATOM_TYPES){
			return Colors.getCPKColor(colorID);
		} else {
			return Colors.fallbackColoring(colorID);
		}
	} 
	
	/**
	 * SAME always yields "Shape only". Schemes without a branch show the raw number.
	 */
	private String getVolumeLabel(AlignmentProperties.ColoringScheme scheme, int colorID) {
		if (scheme == AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES){
			return dreidingTypeToString(colorID);
		} else if (scheme == AlignmentProperties.ColoringScheme.PHARMACOPHORE){
			return pharmaTypeToLabel(colorID);
		} else if (scheme == AlignmentProperties.ColoringScheme.ATOM_TYPES){
			return PeriodicSystem.getName(colorID);
		} else if (scheme == AlignmentProperties.ColoringScheme.SAME){
			return "Shape only";
		} else {
			return Integer.toString(colorID);
		}
	} 
	
	/**
	 * The surface is owned by the enclosing macromolecule when there is one, otherwise by the
	 * molecule itself. The association and the parent passed to addComponent are always the same
	 * component.
	 */
	private void addSurfaceComponent(MoleculeComponent mc, MolecularSurfaceComponent msc) throws Exception{
		if (mc.getMacroMoleculeComponent() != null){
			mc.getMacroMoleculeComponent().associate(msc);
		} else if (mc instanceof GraphicComponent) {
			mc.associate(msc);
		}
		if (mc.getMacroMoleculeComponent() != null){
			addComponent(msc, true, mc.getMacroMoleculeComponent(), true);
		} else {	
			addComponent(msc, true, mc, true);
		}
	}
	
	private void computeShape(MoleculeComponent mc, AlignmentProperties.ColoringScheme cScheme, float bin, float scale, float margin, float iso) throws AlignmentException, Exception{
		AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
		amf.setNodeType(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST);
		amf.setColor(cScheme);
		Molecule molecule = mc.getMolecule();
		AlignmentMolecule am = amf.generate(0, molecule, false, false);	
		computeShape(mc, am, cScheme, bin, scale, margin, iso);
	}
	
	void computeShape (MoleculeComponent mc, AlignmentMolecule am, AlignmentProperties.ColoringScheme cScheme, float bin, float scale, float margin, float iso) throws AlignmentException, Exception{
		Visualizable visualizer = am.getVisualizable(); 
		// With no visualizable data, no surfaces are added.
		if (visualizer == null) return;
		
		visualizer.setBin(bin);
		visualizer.setScaleVis(scale);
		visualizer.setMargin(margin);
	
		// isoSpinner must already be set. The iso value is shown before the surfaces are added.
		int[] types = visualizer.getDifferentTypes();
		isoSpinner.setValue(iso);
		// Ring-centre types are skipped. Every other type gets one surface.
		for (int i=0; i<types.length; i++) {
			if (NodeColor.isAliphaticRingCenter(types[i])) {
				continue;
			} else if (NodeColor.isAromaticRingCenter(types[i])) {		
				continue;
			}
			VolumetricData volumetric = visualizer.volData(types[i]);
			MolecularSurfaceComponent msc = new MolecularSurfaceComponent(mc, volumetric);
			String label = getVolumeLabel(cScheme, types[i]);
			int colorID = types[i];
			// With SAME coloring every volume of one molecule takes that molecule's colour, so
			// aligned molecules differ by colour rather than by type.
			if (cScheme == AlignmentProperties.ColoringScheme.SAME) colorID = am.getMolID();
			float[] color = getVolumeColor(cScheme, colorID);
			msc.setColor(color[0], color[1], color[2]);
			msc.setName(label);		
			addSurfaceComponent(mc, msc);		
		}
	
	}
	
	public void computeShapeOverlap(AlignmentForMSpace.AlignmentResultMoleculeComponent mc, float bin, float scale, float margin, float iso) throws AlignmentException, Exception{
		Collection<AlignmentMolecule> molecules = mc.getMolecules();
		// More than two molecules are reported as an error, and nothing is added.
		if (molecules.size() > 2) {
			graphicScene.getEventHandler().handleMyErrors("Cannot handle more than two molecule.", "Volume creation error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		AlignmentMolecule[] molArray = new AlignmentMolecule[molecules.size()];
		molecules.toArray(molArray);
		AlignmentProperties.ColoringScheme cScheme = mc.getColoringScheme();
	
		for (int i=0; i<molArray.length; i++){
			// Each aligned molecule gets its own component under the alignment result, added
			// without association, and then its own per-type shapes.
			MoleculeComponent mc1 = new MoleculeComponent(molArray[i].getMoleculeOrig());
			addComponent(mc1, true, mc, false);
			computeShape(mc1, molArray[i], cScheme, bin, scale, margin, iso);
		}
    		
		// The overlap is taken between the first two molecules in the collection's iteration
		// order.
		VolumeOverlapGrid overlapGrid = new VolumeOverlapGrid(molArray[0], molArray[1]);
	
		isoSpinner.setValue(iso);
		overlapGrid.setBin(bin);
		overlapGrid.setScaleVis(scale);
		overlapGrid.setMargin(margin);
		// update runs after bin, scale and margin are set, so the grid is built with them.
		overlapGrid.update();
		VolumeOverlapGrid.TypePairIterator it = overlapGrid.getIterator();
		it.reset();
		while (it.hasNext()){
			int[] pair = it.next();
			// Pairs where either side is a ring centre get no volume, matching the per-molecule
			// shapes.
			if (NodeColor.isAliphaticRingCenter(pair[0])) {
				continue;
			} else if (NodeColor.isAromaticRingCenter(pair[0])) {
				continue;
			} else if (NodeColor.isAliphaticRingCenter(pair[1])) {
				continue;
			} else if (NodeColor.isAromaticRingCenter(pair[1])) {
				continue;
			}
		
			VolumetricData vol = overlapGrid.volData(pair[0], pair[1]);
			MolecularSurfaceComponent msc = new MolecularSurfaceComponent(mc, vol);
			// The label names only the first molecule's type of the pair.
			String label = getVolumeLabel(cScheme, pair[0]);
			int colorID = pair[0];
			// With SAME coloring all overlap volumes share one colour chosen by the molecule
			// count, for example 2 for a pair.
			if (cScheme == AlignmentProperties.ColoringScheme.SAME) colorID = molArray.length;
			float[] color = getVolumeColor(cScheme, colorID);
			msc.setColor(color[0], color[1], color[2]);
			msc.setName(label);
			addSurfaceComponent(mc, msc);		
		}	
		
	}
	
	/**
	* Create a GaussVolume for the molecule specified by mv, and add it to
	* the MSpace graphics scene.
	*/
	public void computeShape(final MacroMoleculeComponent.MoleculeVisualizer mv, final String type) throws AlignmentException, Exception{
		startOperation(SURFACE_PROGRESS);
		isoSpinner.setEnabled(true);
		
		float bin = DrawableFactory.GetSettingsProvider().GetVolDataBin();
		float scale = DrawableFactory.GetSettingsProvider().GetVolDataScale();
		float margin = DrawableFactory.GetSettingsProvider().GetVolDataMargin();
		float iso = DrawableFactory.GetSettingsProvider().GetIsoPropForVolData();
		
		AlignmentProperties.ColoringScheme cScheme;
		
		// The type string is matched against the enum names. An unrecognised string falls back to
		// EXTENDED_ATOMTYPES.
		if (type.equals(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES.toString())) {
			cScheme = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
		} else if (type.equals(AlignmentProperties.ColoringScheme.ATOM_TYPES.toString())) {
			cScheme = AlignmentProperties.ColoringScheme.ATOM_TYPES;
		} else if (type.equals(AlignmentProperties.ColoringScheme.SAME.toString())) {
			cScheme = AlignmentProperties.ColoringScheme.SAME;
		} else if (type.equals(AlignmentProperties.ColoringScheme.PHARMACOPHORE.toString())) {
			cScheme = AlignmentProperties.ColoringScheme.PHARMACOPHORE;
		} else {
			cScheme = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
		}
	
		// An alignment result uses its own coloring scheme, not cScheme. Any other mv must be a
		// MoleculeComponent, or the cast fails.
		if (mv instanceof AlignmentForMSpace.AlignmentResultMoleculeComponent) {
			AlignmentForMSpace.AlignmentResultMoleculeComponent mc = (AlignmentForMSpace.AlignmentResultMoleculeComponent) mv;
			computeShapeOverlap(mc, bin, scale, margin, iso);
		} else {
			computeShape((MoleculeComponent)mv, cScheme, bin, scale, margin, iso);
		}
		finishOperation();
	}
	
	
		
	/**
	 * The palette chooser is rechecked after building, since the new surface may use mapped
	 * colouring.
	 */
	public MolecularSurfaceComponent computeSurface(final String surfaceType) {
		startOperation(SURFACE_PROGRESS);
		MolecularSurfaceComponent object = computeSurfaceT(surfaceType);
		checkPaletteChooser();				
  	    finishOperation();
  	    return object;
   	}
   	
   	public MolecularSurfaceComponent computeSurface(final MacroMoleculeComponent.MoleculeVisualizer mv, final String surfaceType) {
	    startOperation(SURFACE_PROGRESS);
		MolecularSurfaceComponent object =  computeSurfaceT(mv, surfaceType);
		checkPaletteChooser();				
   	    finishOperation();
   	    return object;
   	}
	
	/**
	 * Builds a surface for the active cell. Returns null when there is no active cell, when
	 * nothing fits, or after reporting an error.
	 */
	private MolecularSurfaceComponent computeSurfaceT(final String surfaceType) {
		try {
			GraphicCell cell = graphicScene.getActiveCell();
			if (cell == null) {
				finishOperation();
				return null;
			}
			ArrayList polymers = new ArrayList();
			MolecularSurfaceComponent msc;
			String name = "";
			int molcount = 0;
			MoleculeComponent mc = null;
		// Check for more molecules.
			
			for (int ci = 0; ci < cell.getComponentCount(); ci++){
				if (cell.getComponent(ci) instanceof MoleculeComponent){
					molcount++;
					mc = (MoleculeComponent)cell.getComponent(ci);
				} else if (cell.getComponent(ci) instanceof MacroMoleculeComponent){
					int visiblepolymers = 0;
					Iterator mmcci = ((MacroMoleculeComponent)cell.getComponent(ci)).getComponentIterator();
					while (mmcci.hasNext()){
						MacroMoleculeComponent.MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer)mmcci.next();
						// The first visible polymer ends the scan of this macromolecule. Visible
						// molecules met before it have already been counted.
						if (mv instanceof PolymerVisualizer && mv.isVisible()){
							visiblepolymers++;
							break;
						} else if (mv instanceof MoleculeComponent && mv.isVisible()){
							mc = (MoleculeComponent) mv;
							molcount++;
						}
					}
					// A macromolecule with any visible polymer counts as one more molecule and
					// clears mc, so the single-molecule shortcut is not taken. For example, one
					// standalone molecule plus such a macromolecule gives molcount 2 and goes to
					// the polymer path.
					if (visiblepolymers > 0){
						mc = null;
						molcount++;//a macromolecule component will result in having several molecules.
					}
				}
			}
			// Exactly one visible molecule and no visible polymers: build the surface for that
			// molecule alone.
			if (molcount == 1 && mc != null) {
				return computeSurfaceT(mc, surfaceType);
			}
		
			// Only the first macromolecule with visible polymers gets a surface, because the
			// method returns inside the loop. Its surface spans all of its visible polymers.
			for (int ci = 0; ci < cell.getComponentCount(); ci++){
				GraphicComponent gc = cell.getComponent(ci);
				if (gc instanceof MacroMoleculeComponent){
					polymers.clear();
					int polymerCount = 0;
					MacroMoleculeComponent mmc = (MacroMoleculeComponent)gc;
					for (int i=0; i<mmc.getComponents().size(); i++){
						Object comp = mmc.getComponents().get(i);
						if (comp instanceof PolymerVisualizer 
							&& ((PolymerVisualizer)comp).isVisible()){
							polymers.add(comp);
							name += ((PolymerVisualizer)comp).getName() + ", ";
							polymerCount++;
						}			
					}
					if (polymerCount != 0){
						// get rid of last ", "
						if (name.length() > 2)
							name = name.substring(0, name.length() - 2);
					
						msc = null;
						msc = new MolecularSurfaceComponent(polymers);
		
						msc.setProgressBar(this.progressBar);
						// Copy the scene's current surface settings so the new surface is built
						// with them.
						msc.setDrawProperty("Quality", graphicScene.getDrawProperty("Quality"));
						msc.setDrawProperty("Surface.ProbeRadius", graphicScene.getDrawProperty("Surface.ProbeRadius"));
						msc.setDrawProperty("Surface.Simplification", graphicScene.getDrawProperty("Surface.Simplification"));
						msc.setDrawProperty("Surface.AutoResolution", graphicScene.getDrawProperty("Surface.AutoResolution"));
						msc.setDrawProperty("Surface.Resolution", graphicScene.getDrawProperty("Surface.Resolution"));
						msc.setSurfaceType(surfaceType);
						msc.setName(surfaceType + " surface of " + name);
						// Associate the surface with its owner before adding it under that owner.
						gc.associate(msc);
					
						addComponent(msc, true, gc, true);
	 					return msc;					
					}
				}
			
            }
			return null;
		} catch (Exception e) {
			handleMyErrors(e, "Error creating surface.");
		}
		catch(OutOfMemoryError ome) {
			handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
		}
		return null;
	}
	
	public JMSpaceProgressBar getProgressBar(){
		return this.progressBar;
	}
	
	/**
	 * Builds a surface for a single visualizer, with the same settings and ownership rule as
	 * addSurfaceComponent.
	 */
	private MolecularSurfaceComponent computeSurfaceT(final MacroMoleculeComponent.MoleculeVisualizer mv, final String  surfaceType){
		try {
			ArrayList molArray = new ArrayList();
			molArray.add(mv);
			MolecularSurfaceComponent msc = null;
			msc = new MolecularSurfaceComponent(molArray);
			
			msc.setProgressBar(this.progressBar);
			msc.setDrawProperty("Quality", graphicScene.getDrawProperty("Quality"));
			msc.setDrawProperty("Surface.ProbeRadius", graphicScene.getDrawProperty("Surface.ProbeRadius"));
			msc.setDrawProperty("Surface.Simplification", graphicScene.getDrawProperty("Surface.Simplification"));
			msc.setDrawProperty("Surface.AutoResolution", graphicScene.getDrawProperty("Surface.AutoResolution"));
			msc.setDrawProperty("Surface.Resolution", graphicScene.getDrawProperty("Surface.Resolution"));
			msc.setSurfaceType(surfaceType);
			if (mv.getMacroMoleculeComponent() != null){
				mv.getMacroMoleculeComponent().associate(msc);
			} else if (mv instanceof GraphicComponent){
				((GraphicComponent)mv).associate(msc);
			}
			msc.setName(surfaceType + " surface of " + mv.getName());
			if (mv.getMacroMoleculeComponent() != null){
				addComponent(msc, true, mv.getMacroMoleculeComponent(), true);
			} else {
				// Without a macromolecule owner, mv must be a MoleculeComponent.
				addComponent(msc, true, (MoleculeComponent)mv, true);
			}
			return msc;
		} catch (Exception e){
			handleMyErrors(e, "Error creating surface.");
		} 
		catch(OutOfMemoryError ome) {
			handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
		}
		return null;
	}
	
	public void surfaceSimplification(MolecularSurfaceComponent msc){
		startOperation(SURFACE_PROGRESS);
		try {
			msc.setProgressBar(this.progressBar);
			msc.surfaceSimplification();
			refresh();			
			finishOperation();
		} catch (Exception e) {
			handleMyErrors(e,
		      "Error during surface simplification");
		}
		catch(OutOfMemoryError ome) {
			handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
		}
	
	}
	
	/**
	 * A null object applies the property to the whole scene, with its range. Otherwise it applies
	 * to that object only. Returns true on success and false after reporting an error.
	 */
	private boolean coloringSurface(UsableObject uo, Event evt) {
		try {
			startOperation(SURFACE_COLOR_PROGRESS);
			if (uo == null) {
				graphicScene.setDrawProperty(evt.getEventID(), evt.getEventValue(), evt.getEventRange());
			} else {
				uo.setDrawProperty(evt.getEventID(), evt.getEventValue());
			}
			// A colouring change can switch mapped colouring on or off, so the chooser state is
			// recomputed.
			checkPaletteChooser();
			finishOperation();		
			refresh();
			return true;
		} catch (Exception e) {
			handleMyErrors(e,
		      "Error during surface coloring");
		}
		catch(OutOfMemoryError ome) {
			handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
		}
		
		return false;
	}	
	
	/**
	* Enables or disables the palette chooser depending on whether
	* there is a MolecularSurfaceComponent which is colored by mapping
    */
	void checkPaletteChooser(){
		if (this.paletteChooser == null)
			return;
	
		boolean shouldBeEnabled = false;
		// break leaves only the inner loop. Later cells are still scanned, but the result stays
		// true.
		for (int i=0; i<graphicScene.getCellCount(); i++){
			Iterator ci = graphicScene.getCell(i).getComponentIterator();
			while (ci.hasNext()){
				Object component = ci.next();
				if (component instanceof MolecularSurfaceComponent){
                    if (((MolecularSurfaceComponent)component).isColorMapperEnabled()){
						shouldBeEnabled = true;
                    	break;
                    }
				}		
			}
		}
		
		// The enabled state is changed only when it differs from the current one.
		if (shouldBeEnabled && !paletteChooser.isEnabled()){
			paletteChooser.setEnabled(true);
		} else if (!shouldBeEnabled && paletteChooser.isEnabled()){
			paletteChooser.setEnabled(false);
		}
		// The mapped range is refreshed whenever the chooser is enabled.
		if (shouldBeEnabled){
			updateMappedPropertyValues();
		}
	}

	public void updateIsoSpinner() {
		if (this.isoSpinner == null)
			return;
	
		boolean shouldBeEnabled = false;
		for (int i=0; i<graphicScene.getCellCount(); i++){
			Iterator ci = graphicScene.getCell(i).getComponentIterator();
			while (ci.hasNext()){
				Object component = ci.next();
				if (component instanceof MolecularSurfaceComponent){
                    // The spinner is enabled only while some surface in any cell has surface type
                    // 5.
                    if (((MolecularSurfaceComponent)component).getSurfaceType() == 5){
						shouldBeEnabled = true;
                    	break;
                    }
				}		
			}
		}
		
		if (shouldBeEnabled && !this.isoSpinner.isEnabled()){
			isoSpinner.setEnabled(true);
		} else if (!shouldBeEnabled && this.isoSpinner.isEnabled()){
			isoSpinner.setEnabled(false);
		}		
	}
	
	
	public void changePalette(int palette) {
	
		// With no components there is nothing to recolour, and no refresh is done.
		if (graphicScene.getGraphicComponentCount() == 0) return;
		
		for (int i = 0; i<graphicScene.getCellCount();i++){
			GraphicCell cell = graphicScene.getCell(i);
			for (Iterator ci = cell.getComponentIterator(); ci.hasNext();){
				GraphicComponent gc = (GraphicComponent)ci.next();
				if (gc instanceof MolecularSurfaceComponent){
					((MolecularSurfaceComponent)gc).setPalette(palette);
      			}
      		}
		}
		refresh();
    }
    
    /**
     * The range covers every surface in the active cell only. With no surface it stays 0 to 0. For
     * example, ranges [-1,2] and [0,5] give [-1,5].
     */
    private void updateMappedPropertyValues(){
    	if (paletteChooser == null) return;
   	
    	double min=0,max=0;
		int i = 0;
		GraphicCell cell = graphicScene.getActiveCell();
		for (Iterator ci = cell.getComponentIterator(); ci.hasNext();){
			GraphicComponent gc = (GraphicComponent)ci.next();
			if (gc instanceof MolecularSurfaceComponent){
				double minValue = ((MolecularSurfaceComponent)gc).getMinimumMappedValue();
				double maxValue = ((MolecularSurfaceComponent)gc).getMaximumMappedValue();
				// The first surface seeds min and max, so the initial zeros never take part in the
				// comparison.
				if (i == 0){					
					min = minValue;
					max = maxValue;
				} else {
					if (min > minValue)	min = minValue;
					if (max < maxValue) max = maxValue;
				}
				i++;	
			}		
		}	
		paletteChooser.setMinimum(min);
		paletteChooser.setMaximum(max);
    
    }
}
