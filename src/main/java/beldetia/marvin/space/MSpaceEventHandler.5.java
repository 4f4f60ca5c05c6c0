package beldetia.marvin.space;

import beldetia.marvin.space.gui.JMSpaceToolBarIface;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.space.monitor.AngleMonitor;
import beldetia.marvin.space.monitor.Control;
import beldetia.marvin.space.monitor.DihedralMonitor;
import beldetia.marvin.space.monitor.DistanceMonitor;
import beldetia.marvin.space.monitor.GlobalLocationControl;
import beldetia.marvin.space.monitor.GlobalOrientationControl;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.monitor.LocalLocationControl;
import beldetia.marvin.space.monitor.LocalOrientationControl;
import beldetia.marvin.space.monitor.MeasurementMonitor;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.space.monitor.PositionMonitor;
import beldetia.marvin.space.monitor.ResizeControl;
import beldetia.struc.MoleculeIterators;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Handles mouse, keyboard and drag events of a molecular space view.
 */
public class MSpaceEventHandler implements MouseListener, MouseMotionListener,
            MouseWheelListener, KeyListener, DropTargetListener,
            DragGestureListener, DragSourceListener {

    private EventQueue eventQueue = new EventQueue();
    private GraphicScene graphicScene;
    private JPopupMenu popup = null;
    private JMSpaceToolBarIface toolbar = null;
    private JMSpaceTree selectionBar = null;
    private boolean activeCellIndicator = false;
    private boolean activeElementIndicator = false;
    private boolean pickCell = true;
    private boolean pickActive = false;
    private boolean pickPositionMonitor = false;
    private boolean labelsOnSelection = false;


    /**
     * Handler reacts differently, depending on its state.
     * 1: not in measure state; 2: measure of distances is
     * performed; 3: measure of angles is performed.
     * 4: measure of dihedral angles is performed.
     * 8: label moving mode.
     */
    private int state = 1;
    private boolean possiblePressInInactive = false;
    private Monitor monitor = null;
    private String labelText = null;

    private UOID id;
    private int cellIdx;
    private int prevMouseX;
    private int prevMouseY;


    private RotationInterface rotationModel = new RotationModel();
 
    private ZoomModel zoomModel = new ZoomModel();

    private TranslationModel translationModel = new TranslationModel();

    private boolean rotated = false;

    /** Initiating measurements. **/
    public void measure(String type,boolean flag){
	// "Off" or a false flag returns to state 1; an unknown type leaves the state unchanged.
	if(type.equalsIgnoreCase("Off"))state = 1;
	else if(type.equalsIgnoreCase("Distance")){
	    if(!flag)state = 1;
	    else{
		// Starting a measurement turns off toolbar controls and clears the selection in the
		// current cell.
		state = 2;
		if(toolbar != null)toolbar.controlOff();
		graphicScene.clearSelection(cellIdx);
		activeElementIndicator = false;
	    }
	}else if(type.equalsIgnoreCase("Angle")){
	    if(!flag)state = 1;
	    else{
		state = 3;
		if(toolbar != null)toolbar.controlOff();
		graphicScene.clearSelection(cellIdx);
		activeElementIndicator = false;
	    }
	}else if(type.equalsIgnoreCase("Dihedral")){
	    if(!flag)state = 1;
	    else{
		state = 4;
		if(toolbar != null)toolbar.controlOff();
		graphicScene.clearSelection(cellIdx);
		activeElementIndicator = false;
	    }
	}
    }

    /** Initiate placing pharmacophore typing points **/
    public void placePharmacophorePoint(boolean isActive){
        if(!isActive){
            state = 1;
            return;
        }
        // State 5 makes left clicks on elements toggle pharmacophore points.
        state = 5;
        if(toolbar != null)toolbar.controlOff();
        graphicScene.clearSelection(cellIdx);
        activeElementIndicator = false;
    }

    public void placePharmacophoreArrow(boolean isActive){
        if(!isActive){
            state = 1;
            return;
        }
        // State 6 makes left clicks on elements toggle pharmacophore arrows.
        state = 6;
        if(toolbar != null)toolbar.controlOff();
        graphicScene.clearSelection(cellIdx);
        activeElementIndicator = false;
    }

    /** Initiating motion controlwidge. **/
    public void control(String type,boolean flag){
	// Only one position control exists at a time: any existing one is removed before a new one is
	// built, even when flag is false or no controllable object is found.
	if(monitor != null && monitor instanceof PositionMonitor)inactivateMonitor();
	if(!flag)return;
	GraphicComponent gc = graphicScene.getControllableObject(type);
	if(gc == null)return;
	if(type.equalsIgnoreCase("Shift")){
	    monitor = new PositionMonitor();
	    ((PositionMonitor)monitor).selectItem(gc);
	    ((PositionMonitor)monitor).setControl(new GlobalLocationControl(monitor));
	    gc.associate(monitor);
	}else if(type.equalsIgnoreCase("Rotate")){
	    monitor = new PositionMonitor();
	    ((PositionMonitor)monitor).selectItem(gc);
	    ((PositionMonitor)monitor).setControl(new GlobalOrientationControl(monitor));
	    gc.associate(monitor);
	}else if(type.equalsIgnoreCase("Resize")){
	    monitor = new PositionMonitor();
	    ((PositionMonitor)monitor).selectItem(gc);
	    ((PositionMonitor)monitor).setControl(new ResizeControl(monitor));
	    gc.associate(monitor);
	}
	try{
	    graphicScene.addComponent(monitor);
	}catch(Exception e){handleMyErrors(e,"Error creating control object");}
    }

    public void setShowLabelsOnSelection(boolean b) { labelsOnSelection = b; }

    /** Shows a popup menu. **/
    private void showPopup(Event e){
        if(popup == null)return;
	MouseEvent mevt = (MouseEvent)e.getEvent();
	// The cell under the cursor is made active before the menu opens.
	cellIdx = graphicScene.locateCell(mevt.getX(),mevt.getY());
	if(!graphicScene.isActiveCell(cellIdx)){
	    activeCellIndicator = true;
	    graphicScene.setActiveCell(cellIdx);
	}
	popup.show(mevt.getComponent(), mevt.getX(), mevt.getY());
    }

    /** Puts an event into the event queue. **/
    public void putEventToQueue(Event e){
	eventQueue.add(e);
    }

    private Event getEventFromQueue(){
	return (Event)eventQueue.getFirst();
    }

    public int getEventCount(){
	return eventQueue.size();
    }

    public void mouseEntered(MouseEvent e) {}

    /** Reaction when the mouse exited the View component. **/
    public void mouseExited(MouseEvent e) {}

   
    public void mouseClicked(MouseEvent e) {
        // Mouse handlers only queue the event and request a refresh; no handler state changes
        // here.
        Event msevt = new Event(e,"mouseClicked","");
        eventQueue.add(msevt);
        graphicScene.refresh();

    }

    public void mousePressed(MouseEvent e) {
        Event msevt = new Event(e,"mousePressed","");
        eventQueue.add(msevt);
        graphicScene.refresh();
        
    }

    public void mouseReleased(MouseEvent e) {
        Event msevt = new Event(e,"mouseReleased","");
        eventQueue.add(msevt);
        graphicScene.refresh();
    }

    public void mouseDragged(MouseEvent e) {
        Event msevt = new Event(e,"mouseDragged","");
        eventQueue.add(msevt);
        graphicScene.refresh();
    }

    public void mouseMoved(MouseEvent e) {}

    public void mouseWheelMoved(MouseWheelEvent e) {
        Event msevt = new Event(e,"mouseWheelMoved","");
        eventQueue.add(msevt);
        graphicScene.refresh();
    }
    
    /** Determines frequent pre-conditions for processing mouse press and mouse move events. **/
    private void setPreConditions(MouseEvent mevt){
	boolean flag = false;
	if(state == 1 && monitor != null && monitor instanceof PositionMonitor){
	    // The position monitor measures y from the bottom, so the screen y is flipped; with a
	    // scene height of 400, a click at y 10 is tested at 390.
	    flag = ((PositionMonitor)monitor).locateObject(mevt.getX(),graphicScene.getHeight()-mevt.getY()) ==
		((PositionMonitor)monitor).pickedIndicator();
	}
	// A left press on the picked indicator switches the control between its global and local form
	// (location or orientation) instead of starting a selection.
	if(flag && (mevt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0){
	    PositionMonitor pmonitor = (PositionMonitor)monitor;
	    Control control = pmonitor.getControl();
	    if(control instanceof GlobalLocationControl){
		pmonitor.setControl(new LocalLocationControl(monitor));
	    }else if(control instanceof LocalLocationControl){
		pmonitor.setControl(new GlobalLocationControl(monitor));
	    }else if(control instanceof GlobalOrientationControl){
		pmonitor.setControl(new LocalOrientationControl(monitor));
	    }else if(control instanceof LocalOrientationControl){
		pmonitor.setControl(new GlobalOrientationControl(monitor));
	    }
	    pickCell = false;
	    // This flag makes the next left click return early in processLeftClick, so the toggled
	    // control is kept and not removed by inactivateMonitor.
	    pickPositionMonitor = true;
	    return;
	}
	id = graphicScene.locateObject(mevt.getX(),mevt.getY());
	cellIdx = id.getCellIndex();
        //if active cell doesn't contain a ComponentElement (handles
        //background clicking) we should set pickCell to true
	if(id.getComponentIndex() == -1){
            // This only turns the indicator on; a background press never clears it here.
            if(!activeElementIndicator)activeElementIndicator = graphicScene.hasSelectedComponentElement();
	    pickCell = true;
	    pickActive = graphicScene.isActiveCell(cellIdx);
	}else{
	    pickCell = false;
	    activeElementIndicator = true;
        }
    }

    private void processLeftClick(MouseEvent mevt){
	if(state == 1 && pickCell  && !pickActive){
	    //setting up the new active cell
	    activeCellIndicator = true;
	    graphicScene.setActiveCell(cellIdx);
	}else if(state == 1 && pickCell  && pickActive && !activeElementIndicator){
	    // With a single cell, clicking its background leaves it active; the last cell is never
	    // deactivated.
	    if(graphicScene.getCellCount() > 1){
		//active cell deactivation
		activeCellIndicator = false;
		graphicScene.deactivateActiveCell();
	    }
	}else if(state == 1 && pickCell  && pickActive && activeElementIndicator){
	    // A plain click on the background clears the selection; Shift or Ctrl keeps it.
	    if((mevt.getModifiers() & MouseEvent.SHIFT_MASK) == 0 &&
	       (mevt.getModifiers() & MouseEvent.CTRL_MASK) == 0){
		graphicScene.clearSelection(cellIdx);
		activeElementIndicator = false;
	    }
	    inactivateMonitor();
	}else if(state == 1 && ! pickCell){
	    if(pickPositionMonitor){
		pickPositionMonitor = false;
		return;
	    }
	    inactivateMonitor();
	    // A double click changes no selection; on a label it enters state 9 with the label as the
	    // monitor and the entered text reset.
	    if(mevt.getClickCount() == 2){
		if(graphicScene.getGraphicComponent(id) instanceof Label){
		    state = 9;
		    labelText = null;
		    monitor = (Label)graphicScene.getGraphicComponent(id);
		}
		return;
	    }
	    // An automatic label is made only outside position control and never for a label itself.
	    if(labelsOnSelection && !(monitor instanceof PositionMonitor) &&
	       !(graphicScene.getGraphicComponent(id) instanceof Label)){
		Label label = new Label();
		label.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
		label.setRelativeXCoordinate(graphicScene.getCellLeft());
		label.setRelativeYCoordinate(graphicScene.getCellButtom());
		try{
                    graphicScene.addComponent(label);
		}catch(Exception e){handleMyErrors(e,"Error creating label.");}
		graphicScene.getGraphicComponent(id).associate(label);
	    }
	    // Shift wins over Ctrl when both are held.
	    if((mevt.getModifiers() & MouseEvent.SHIFT_MASK) != 0)graphicScene.extendSelection(id);
	    else if((mevt.getModifiers() & MouseEvent.CTRL_MASK) != 0)graphicScene.invertSelection(id);
	    else graphicScene.exclusiveSelection(id);
	    if(graphicScene.componentBecameSelected(id.getCellIndex()) &&
	       graphicScene.getGraphicComponent(id) instanceof DihedralMonitor)
	    	monitor = (DihedralMonitor)graphicScene.getGraphicComponent(id);
	}else if(state != 1 && pickCell && !pickActive){
	    //setting up the new active cell
	    graphicScene.clearSelection(cellIdx);
	    activeCellIndicator = true;
	    graphicScene.setActiveCell(cellIdx);
	}else if(state == 2 && ! pickCell){
	    // Measurement clicks are ignored until a cell has been activated through this handler.
	    if(activeCellIndicator){
		// One monitor collects one picked element per click; a new one starts only when none
		// exists or the last one is full.
		if(monitor == null || monitor.isFull())monitor = new DistanceMonitor();
		monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
		graphicScene.getGraphicComponent(id).associate(monitor);
		graphicScene.extendSelection(id);
		if(monitor.isFull()){
		    // If adding the monitor throws, the label and log entry are skipped, but selection
		    // clearing, measuring and the return to state 1 still run.
		    try{
			graphicScene.addComponent(monitor);
			attachLabel();
                        logMonitor("DistanceMonitor",monitor);
		    }catch(Exception e){handleMyErrors(e,"Error creating monitor object");}
		    graphicScene.clearSelection(cellIdx);
		    ((DistanceMonitor)monitor).measurement();
		    state = 1;
		    if(toolbar != null)toolbar.measureOff();
		}
	    }
	}else if(state == 3 && ! pickCell){
	    if(activeCellIndicator){
		if(monitor == null || monitor.isFull())monitor = new AngleMonitor();
		monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
		graphicScene.getGraphicComponent(id).associate(monitor);
		graphicScene.extendSelection(id);
		if(monitor.isFull()){
		    try{
			graphicScene.addComponent(monitor);
			attachLabel();
                        logMonitor("AngleMonitor",monitor);
		    }catch(Exception e){handleMyErrors(e,"Error creating monitor object");}
		    graphicScene.clearSelection(cellIdx);
		    ((AngleMonitor)monitor).measurement();
		    state = 1;
		    if(toolbar != null)toolbar.measureOff();
		}
	    }
	}else if(state == 4 && ! pickCell){
	    if(activeCellIndicator){
		if(monitor == null || monitor.isFull())monitor = new DihedralMonitor();
		monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
		graphicScene.getGraphicComponent(id).associate(monitor);
		graphicScene.extendSelection(id);
		if(monitor.isFull()){
		    try{
			graphicScene.addComponent(monitor);
			attachLabel();
                        logMonitor("DihedralMonitor",monitor);
		    }catch(Exception e){handleMyErrors(e,"Error creating monitor object");}
		    graphicScene.clearSelection(cellIdx);
		    ((DihedralMonitor)monitor).measurement();
		    state = 1;
		    if(toolbar != null)toolbar.measureOff();
		}
	    }
	}else if(state == 5 && ! pickCell){
            if(activeCellIndicator){
                // select the possible graphic component
                ComponentElement ce = graphicScene.getGraphicComponent(id).getComponentElement();
                // Clicking an element that already has a pharmacophore point removes that point;
                // otherwise a new point is added.
                PharmacophorePoint ph = graphicScene.removePharmacophorePoint(ce); //remove from scene, if possible
                if(null == ph){
                    //if not, add it
                    MoleculeIterators.AtomPropertyInterface prop = null;
                    boolean ligand = true;
                    if(ce.getComponent() instanceof MoleculeComponent){
                        prop = ((MoleculeComponent)ce.getComponent()).getAtomProperty();
                    }else if(ce.getComponent() instanceof MacroMoleculeComponent){
                        MacroMoleculeComponent.MoleculeVisualizer mmv = ((MacroMoleculeComponent)ce.getComponent()).getComponent(ce.getComponentPartId());
                        // Only element type 2 yields an atom property; other types leave prop
                        // null.
                        if(mmv instanceof MoleculeComponent && ce.getElementType() == 2){
                            prop = ((MoleculeComponent)mmv).getAtomProperty();
                        }else if(mmv instanceof PolymerVisualizer && ce.getElementType() == 2){
                            prop = ((PolymerVisualizer)mmv).getAtomProperty();
                            // Points on a polymer part are marked excluded and get no role from
                            // the atom type.
                            ligand = false;
                        }
                    }
                    // Without an atom property the click does nothing, and the toolbar is left in
                    // placing mode.
                    if(prop == null)
                            return;
                    int atno = prop.getType(ce.getElementIndex());
                    ph = new PharmacophorePoint(ce);
                    if(!ligand){
                        ph.setExcluded(true);
                    }else{
                        // Types other than 6, 7 and 8 get a ligand point with no role flag set.
                        if(atno == 6)ph.setHydrophobic(true);
                        else if(atno == 7)ph.setDonor(true);
                        else if(atno == 8)ph.setAcceptor(true);
                    }
                    try{
                        logPharmacophorePoint(ph);
                        graphicScene.addComponent(ph);
                    }catch(Exception e){handleMyErrors(e,"Error creating pharmacophore point");}
                    if(selectionBar != null)selectionBar.addObject(selectionBar.getRootNode(),ph,true);
                }else{
                    //else remove it
                    if(null != ph && selectionBar != null){
                        DefaultMutableTreeNode node = selectionBar.getNode(ph);
                        if(null != node && node != selectionBar.getRootNode()){
                            try { selectionBar.removeNode(node); }
                            catch(Exception ex){
                                int i = 0;
                        }}}
                }
                if(toolbar != null)toolbar.measureOff();
            }
        }else if(state == 6 && ! pickCell){
            if(activeCellIndicator){
                // select the possible graphic component
                ComponentElement ce = graphicScene.getGraphicComponent(id).getComponentElement();
                // Exact class match: a subclass of PharmacophoreArrow is treated as a new target,
                // not removed.
                if(PharmacophoreArrow.class == ce.getComponent().getClass()){
                    //remove if selected again
                    graphicScene.removeComponent(ce.getComponent());
                    if(selectionBar != null){
                        DefaultMutableTreeNode node = selectionBar.getNode(ce.getComponent());
                        if(null != node && node != selectionBar.getRootNode()){
                            try{ selectionBar.removeNode(node); }
                            catch(Exception ex){
                                int i = 0;
                        }}}
                }else{
                   PharmacophoreArrow ph = new PharmacophoreArrow(ce);
                   try{
                       graphicScene.addComponent(ph);
                   }catch(Exception e){handleMyErrors(e,"Error creating pharmacophore arrow");}
                   if(selectionBar != null)selectionBar.addObject(selectionBar.getRootNode(),ph,true);
                   // The toolbar is switched off only after adding an arrow; removing one keeps
                   // arrow placing active.
                   if(toolbar != null)toolbar.measureOff();
                }
            }
        }else if(state == 8){
	    graphicScene.getGraphicComponent(id).select();
	}
    }

    private void attachLabel() throws Exception{
	Label label = new Label();
	// The monitor is selected only while the label picks it up, and unselected before the label
	// joins the scene.
	monitor.select();
	label.selectItem(monitor);
	label.setRelativeXCoordinate(graphicScene.getCellLeft());
	label.setRelativeYCoordinate(graphicScene.getCellButtom());
	monitor.unSelect();
	graphicScene.addComponent(label);
	monitor.associate(label);
	if(monitor instanceof MeasurementMonitor)((MeasurementMonitor)monitor).setLabel(label);
    }

    /** Removes the currently active control object, if there is any. **/
    void inactivateMonitor(){
	if(monitor == null) return;
	// Measurement monitors are left in place; only position controls are removed here.
	if(monitor instanceof PositionMonitor){
	    graphicScene.removeComponent(monitor);
	    if(toolbar != null)toolbar.controlOff();
	    monitor = null;
	}
    }

    private void processMiddleClick(MouseEvent mevt){
	if(!pickCell){
	    // Only orientation controls follow the new transformation center; location and resize
	    // controls keep their position.
	    graphicScene.setTransformationCenter(id);
	    if(monitor != null && monitor instanceof PositionMonitor){
		Control c = ((PositionMonitor)monitor).getControl();
		if(c instanceof LocalOrientationControl){
		    ((PositionMonitor)monitor).setPosition(graphicScene.getTransformationCenter());
		}else if(c instanceof GlobalOrientationControl){
		    ((PositionMonitor)monitor).setPosition(graphicScene.getTransformationCenter());
		}
	    }
	}
    }

    private void processDrag(MouseEvent mevt){
	int x = mevt.getX();
	int y = mevt.getY();
	graphicScene.setMotionMode(2);
	// The first drag after a press in an inactive cell activates that cell and fits the rotation
	// model to it.
	if(possiblePressInInactive){
	    cellIdx = graphicScene.locateCell(mevt.getX(),mevt.getY());
	    if(! graphicScene.isActiveCell(cellIdx)){
		activeCellIndicator = true;
		graphicScene.setActiveCell(cellIdx);
		// The rotation model takes the cell's bottom measured from the viewport bottom; with
		// viewport height 600 and cell top 100 the value passed is 500.
		rotationModel.setSceneSize(graphicScene.getCellLeft(),
			graphicScene.getViewportHeight()-graphicScene.getCellTop(),
			graphicScene.getCellWidth(),
			graphicScene.getCellHeight());
                if(selectionBar != null)selectionBar.refreshTree();
	    }
	    possiblePressInInactive = false;
	}
	int xChanged = x - prevMouseX;
	int yChanged = y - prevMouseY;
	// Screen y grows downward, so this is the upward change; moving from y 100 to y 90 gives
	// yChanged -10 and yInvertChanged 10.
	int yInvertChanged = prevMouseY - y;
	if(state == 8){
	    ((Label)graphicScene.getGraphicComponent(id)).shift(xChanged,yInvertChanged);
	    // Every path stores the last position before returning; skipping it would make the next
	    // drag add up deltas from an old point.
	    prevMouseX = x;
	    prevMouseY = y;
	    return;
	}
	if(monitor != null){
	    if(monitor instanceof PositionMonitor){
		// Ctrl+Shift must be tested before Ctrl alone, since Ctrl alone also matches it;
		// Ctrl+Shift drives the control along one axis, Ctrl alone along two.
		if(((mevt.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) &&
		   ((mevt.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0)){
		    ((PositionMonitor)monitor).control(yChanged);
		    prevMouseX = x;
		    prevMouseY = y;
		    return;
		}else if((mevt.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0){
		    ((PositionMonitor)monitor).control(xChanged,yInvertChanged);
		    prevMouseX = x;
		    prevMouseY = y;
		    return;
		}
	    }else if(monitor instanceof DihedralMonitor){
		if((mevt.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0){
		    ((DihedralMonitor)monitor).control(yChanged);
		    prevMouseX = x;
		    prevMouseY = y;
		    return;
		}
	    }
	}


	// Only the first matching model acts, so translation takes priority over zoom and zoom over
	// rotation.
	if(translationModel.isTranslationEvent(mevt)){
	    double[] s = translationModel.translate(mevt);
	    graphicScene.shift(s[0], s[1]);
	}else if(zoomModel.isZoomEvent(mevt)){
	    graphicScene.zoom(zoomModel.zoom(mevt));
	} else if(rotationModel.isRotationDragEvent(mevt)){
            double[] r = rotationModel.rotate(mevt);
	    graphicScene.rotate(r[0],  r[1], r[2]);
	    rotated = true;
	}

	prevMouseX = x;
	prevMouseY = y;

    }

}
