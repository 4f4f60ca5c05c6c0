package beldetia.marvin.space;
import beldetia.marvin.space.gui.ColorMapperTool;
import beldetia.marvin.space.gui.JMSpaceMenuBar;
import beldetia.marvin.space.gui.JMSpaceToolBarIface;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorPaletteUtil;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import javax.swing.tree.DefaultMutableTreeNode;

public class MSpaceEventHandler implements
        MouseListener, MouseMotionListener, MouseWheelListener, KeyListener,
        DropTargetListener, DragGestureListener, DragSourceListener {

    private GraphicScene graphicScene;
    private JMSpaceToolBarIface toolbar = null;
    private ColorMapperTool paletteChooser = null;
    private JMSpaceMenuBar menubar = null;
    private JMSpaceTree selectionBar = null;

    /**
     * Set to 8 while a label hit on mouse press is selected, and back to 1 on release.
     */
    private int state = 1;
    float rotationAngle = 1.0f;
    private boolean possiblePressInInactive = false;
    private UOID id;
    private int prevMouseX;
    private int prevMouseY;

    private RotationInterface rotationModel = new RotationModel();
    private ZoomModel zoomModel = new ZoomModel();
    private TranslationModel translationModel = new TranslationModel();
    private int clipValue = -60;
    private boolean weakeningRotation = false;
    private boolean antialiasDisable = true;
    private boolean rotated = false;

    private MSpaceLogHandler logHandler = new MSpaceLogHandler();
    private boolean log = false;

    /**
     * optional user callbacks
     */
    private Set<CallbackIface> processEventCallbacks = new HashSet<CallbackIface>();


    /**
     * Adds one new secondary structure component for each macromolecule component in the active
     * cell. Nothing happens without an active cell. OutOfMemoryError is caught separately because
     * it is not an Exception.
     */
    public void showSecondaryStructure(){
        try{
            GraphicCell cell = graphicScene.getActiveCell();
            if (cell != null){
                SecondaryStructureComponent ssc;
                for (int ci = 0;ci < cell.getComponentCount();ci++){
                    if (cell.getComponent(ci) instanceof MacroMoleculeComponent){
                            ssc = new SecondaryStructureComponent((MacroMoleculeComponent) cell.getComponent(ci));
                            ssc.setName("Secondary structure");
                            cell.getComponent(ci).associate(ssc);
                            addComponent(ssc,true,cell.getComponent(ci),true);
                    }
                }
            }
        }catch(Exception e){
            handleMyErrors(e,"Error showing secondary structure");
        } catch( OutOfMemoryError ome){
            handleMyErrors(ome, "Not enough memory to complete operation. \n"+
                    "Either close unnecessary components, or restart \n"+
                    "the program and increse the memory available to the JVM.");
        }
    }

    /**
     * Same as the no-argument form, but each new component also gets the given draw type.
     */
    public void showSecondaryStructure(String type){
        try{
            GraphicCell cell = graphicScene.getActiveCell();
            if (cell != null){
                SecondaryStructureComponent ssc;
                for (int ci = 0;ci < cell.getComponentCount();ci++){
                    if (cell.getComponent(ci) instanceof MacroMoleculeComponent){
                            ssc = new SecondaryStructureComponent((MacroMoleculeComponent) cell.getComponent(ci));
                            ssc.setName("Secondary structure");
                            cell.getComponent(ci).associate(ssc);
                            addComponent(ssc,true,cell.getComponent(ci),true);
                            ssc.setDrawProperty("SecondaryStructure.DrawType",type);
                    }
                }
            }
        }catch(Exception e){
            handleMyErrors(e,"Error showing secondary structure");
        } catch( OutOfMemoryError ome){
            handleMyErrors(ome, "Not enough memory to complete operation. \n"+
                    "Either close unnecessary components, or restart \n"+
                    "the program and increse the memory available to the JVM.");
        }

    }


    public UsableObject getUsableObject(UOID id){
        GraphicComponent gc = graphicScene.getGraphicComponent(id);
        // A part index of -1 addresses the whole component rather than one of its parts.
        if (id.getComponentPartIndex() == -1){
            return gc;
        }
        return gc.getUsableObject(id);
    }


    public void clearSelectionBar(){
        if (selectionBar != null){
            selectionBar.clear();
        }
    }


    public void updateSelectionBar(Object userObject){
        if (selectionBar == null){
            return;
        }
        DefaultMutableTreeNode child;
        UsableObject uo;
        // Matches by identity and searches only root children and their direct children. It stops
        // after the first removal.
        for(int i = 0;i<selectionBar.getRootNode().getChildCount();i++){
            child = (DefaultMutableTreeNode) selectionBar.getRootNode().getChildAt(i);
            uo = (UsableObject) child.getUserObject();
            if (uo == userObject){
                selectionBar.removeNode(child);
                return;
            }
            if (child.getChildCount() > 0){
                DefaultMutableTreeNode c;
                UsableObject cuo;
                for(int j = 0;j< child.getChildCount();j++){
                    c = (DefaultMutableTreeNode) child.getChildAt(j);
                    cuo = (UsableObject) c.getUserObject();
                    if (cuo == userObject){
                        selectionBar.removeNode(c);
                        return;
                    }
                }
            }
        }
    }


    /**
     * If the removed component (gc) is placed in the tree it is to be removed from the
     * tree.
     * @param gc
     */
    public void updateSelectionBar(GraphicComponent gc){
        if (selectionBar == null){
            return;
        }
        DefaultMutableTreeNode child;
        UsableObject uo;
        for(int i = 0;i<selectionBar.getRootNode().getChildCount();i++){
            child = (DefaultMutableTreeNode) selectionBar.getRootNode().getChildAt(i);
            uo = (UsableObject) child.getUserObject();
            // A top-level node matches when its object belongs to gc, while a second-level node
            // matches only when its object is gc itself. Only the first match is removed.
            if (uo.getGraphicComponent() == gc){
                selectionBar.removeNode(child);
                return;
            }
            if (child.getChildCount() > 0){
                DefaultMutableTreeNode c;
                UsableObject cuo;
                for(int j = 0;j< child.getChildCount();j++){
                    c = (DefaultMutableTreeNode) child.getChildAt(j);
                    cuo = (UsableObject) c.getUserObject();
                    if (cuo == gc){
                        selectionBar.removeNode(c);
                        return;
                    }
                }
            }
        }
    }


    /**
     * method to check if a component is removed outside the selectionBar
     */
    public void updateSelectionBar(){
        if (selectionBar == null){
            return;
        }
        DefaultMutableTreeNode child;
        UsableObject uo;
        // Only the top two tree levels are checked. Nodes whose component is gone from the scene
        // are removed.
        for(int i = 0;i<selectionBar.getRootNode().getChildCount();i++){
            child = (DefaultMutableTreeNode) selectionBar.getRootNode().getChildAt(i);
            uo = (UsableObject) child.getUserObject();
            if (uo.isGraphicComponent()){
                if (!graphicScene.containsComponent(uo.getGraphicComponent())){
                    selectionBar.removeNode(child);
                    // The next sibling shifts into slot i after removal, so i is decremented to
                    // avoid skipping it. j-- below does the same for grandchildren.
                    i--;
                }
            }
            if (child.getChildCount() > 0){
                DefaultMutableTreeNode c;
                UsableObject cuo;
                for(int j = 0;j< child.getChildCount();j++){
                    c = (DefaultMutableTreeNode) child.getChildAt(j);
                    cuo = (UsableObject) c.getUserObject();
                    if (cuo.isGraphicComponent()){
                        if (!graphicScene.containsComponent(cuo.getGraphicComponent())){
                            selectionBar.removeNode(c);
                            j--;
                        }
                    }
                }
            }
        }
    }

    public void selectionOccured(DefaultMutableTreeNode node){
        UsableObject uo = (UsableObject) node.getUserObject();
        graphicScene.activateContainerCell(uo.getGraphicComponent());
        refresh();
    }


    /**
     * Toggles visibility, logs the new state and returns it.
     */
    public boolean iconClicked(DefaultMutableTreeNode node){
        UsableObject uo = (UsableObject) node.getUserObject();
        uo.setVisible( !uo.isVisible());
        registerEvent("setVisible", ""+uo.isVisible(),uo);
        refresh();
        return uo.isVisible();
    }


    /**
     * The event is logged even when the visibility already matched.
     */
    public void iconDragged(DefaultMutableTreeNode node, boolean state){
        UsableObject uo = (UsableObject) node.getUserObject();
        if (uo.isVisible() != state){
            uo.setVisible(state);
        }
        registerEvent("setVisible", ""+uo.isVisible(),uo);

    }

    public void clearHighLighting(DefaultMutableTreeNode node, boolean needsRefresh){
    }


     /**
      * Every item of the iterator must be a MoleculeVisualizer or the cast fails. Only visualizers
      * that are UsableObjects become child nodes. selectionBar must not be null here.
      */
     private void putMMCNode(MacroMoleculeComponent mmc){
        DefaultMutableTreeNode subtree = new DefaultMutableTreeNode(mmc);
        MacroMoleculeComponent.MoleculeVisualizer mmv;

        Iterator ci = mmc.getComponentIterator();

        while (ci.hasNext()){
            mmv = (MacroMoleculeComponent.MoleculeVisualizer) ci.next();

            if (mmv instanceof UsableObject){
                subtree.add(new DefaultMutableTreeNode(mmv));
            }
        }
        selectionBar.addSubTreeToParent(subtree);
    }

    private void refreshSelectionBar(){
        if (selectionBar == null){
            return;
        }

        selectionBar.refreshTree();
    }


    /**
     * The rotation model gets the cell's top edge measured from the viewport bottom. For example,
     * a viewport height of 600 and a cell top of 100 give 500. The translation model only needs
     * the size.
     */
    public void sceneSizeChanged(){
        rotationModel.setSceneSize( graphicScene.getCellLeft(),
            graphicScene.getViewportHeight() - graphicScene.getCellTop(),
            graphicScene.getCellWidth() ,
            graphicScene.getCellHeight() );
        translationModel.setSceneSize(graphicScene.getCellWidth(),
        graphicScene.getCellHeight());
    }


    /**
     * Names are compared case-insensitively, except the "DrawType" suffix, which is
     * case-sensitive.
     */
    private boolean requiresFrameRateMeasure(Event evt){
        String id = evt.getEventID();

        if (id.equalsIgnoreCase("hide")){
            return true;
        }
        if (id.equalsIgnoreCase("show")){
            return true;
        }
        if (id.equalsIgnoreCase("close")){
            return true;
        }
        if (id.equalsIgnoreCase("quality")){
            return true;
        }
        if (id.endsWith("DrawType")){
            return true;
        }
        if (id.equalsIgnoreCase("depthcue")){
            return true;
        }
        return false;
    }

    /**
     * Logging runs only when log is set, and a failure to record is reported instead of
     * propagated.
     */
    private void log(Event evt){
        if (log){
            try{
                logHandler.record(evt);
            }catch(Exception e){
                handleMyErrors(e,"Error during event log");
            }
        }
    }

    private void log(String s){
        if (log){
            try{
                logHandler.record(s);
            }catch(Exception e){
                handleMyErrors(e,"Error during event log");
            }
        }
    }



    /**
     * Logs the given event type with the elements selected by the monitor.
     * @param type
     * @param monitor
     */
    private void logMonitor(String type, Monitor monitor){
        if (!log){return;}
        String s = ""+type;

        ComponentElement ce;
        UOID gcID;
        ComponentElement[] elements = monitor.getSelectedElements();

        s+=" "+elements.length;

        for(int i = 0; i<elements.length;i++){
            ce = elements[i];
            gcID = ce.getComponent().getId();
            s+=" "+gcID.getCellIndex()+" "+gcID.getComponentIndex();
            s+=" "+ce.getComponentPartId()+" "+ce.getElementType()+" "+ce.getElementIndex();
        }


        log(s);

    }


    /**
     * Line format: the type count, the type names, then x y z. For example, an acceptor and donor
     * gives "PharmacophorePoint 2 Acceptor Donor 1.0 2.0 3.0".
     */
    private void logPharmacophorePoint(PharmacophorePoint pp){
        if (!log) return;
        String s = "PharmacophorePoint ";
        String types = "";
        int typeCount = 0;
        if (pp.isAcceptor()){
            types+= " Acceptor";
            typeCount++;
        }
        if (pp.isDonor()) {
            types+= " Donor";
            typeCount++;
        }
        if (pp.isAnionic()) {
            types+= " Anionic";
            typeCount++;
        }
        if (pp.isCationic()) {
            types+= " Cationic";
            typeCount++;
        }
        if (pp.isAromatic()) {
            types+= " Aromatic";
            typeCount++;
        }
        if (pp.isExcluded()) {
            types+= " Excluded";
            typeCount++;
        }
        if (pp.isHydrophobic()) {
            types+= " Hydrophobic";
            typeCount++;
        }
        s+= typeCount;
        s+= types;
        float[] c = new float[3];
        pp.getCoordinates(null,c);
        s+=" "+c[0]+" "+c[1]+" "+c[2];
        log(s);
    }


    /**
     * Line format: id, value, cell index, component index, part index. It is written only when
     * logging is on.
     */
    public void registerEvent(String eventID, String eventValue, UsableObject uo){
        UOID id = uo.getId();
        log(eventID+" "+eventValue+" "+id.getCellIndex()+" "+id.getComponentIndex()+" "+id.getComponentPartIndex());
    }


    /**
     * Events are handled in a fixed order. "Animate" returns before logging and before
     * startOperation, so animation steps are never logged. Mouse events are logged but bypass
     * startOperation/finishOperation. Component-range events (range 3) are handled before the
     * callbacks, so callbacks never see them.
     */
    public boolean processNextEvent(){
        Event evt = getEventFromQueue();
        if (evt == null){
            return false;
        }
        if (evt.getEventID().equals("Animate")){
            graphicScene.rotate( 0.0, rotationAngle  , 0.0);
            return true;
        }
        log(evt);

        if (evt.getEventID().startsWith("mouse")){
            return processMouseEvent(evt);
        }

        // Paired with finishOperation at the end of this method or in processComponentEvent.
        startOperation(null);

        // component range event
        if (evt.getEventRange() == 3){
            return processComponentEvent(evt);
        }

        if (evt.getEventID().equals("ExportImage")){
            return saveImage(evt.getEventValue());
        }

        // Every non-mouse, non-component event except ExportImage reaches the callbacks before it
        // is dispatched, including events whose handling later fails.
        for(CallbackIface callback : processEventCallbacks){
            callback.callback(evt.getEventID(),evt.getEventValue());
        }

        if (evt.getEventID().equalsIgnoreCase("Reset")){
            // "View" and "Active" both reset only the view. Other values are ignored but still
            // reach finishOperation.
            if (evt.getEventValue().equals("View") || evt.getEventValue().equals("Active")){
                graphicScene.resetView();
            }
            else if (evt.getEventValue().equals("All")){
                graphicScene.resetAll();
            }
        }
        else if (evt.getEventID().equalsIgnoreCase("Layout")){
            try{
                if (evt.getEventValue().equalsIgnoreCase("Add row")){
                    graphicScene.setSceneSize(graphicScene.getRowCount()+1,graphicScene.getColumnCount());
                }
                else if (evt.getEventValue().equalsIgnoreCase("Add column")){
                    graphicScene.setSceneSize(graphicScene.getRowCount(),graphicScene.getColumnCount()+1);
                }
                else if (evt.getEventValue().equalsIgnoreCase("Delete row")){
                    graphicScene.setSceneSize(graphicScene.getRowCount()-1,graphicScene.getColumnCount());
                }
                else{//Delete column
                    graphicScene.setSceneSize(graphicScene.getRowCount(),graphicScene.getColumnCount()-1);
                }
            }catch(Exception e){
                handleMyErrors(e, "Error changing layout");
                return false;
            }
        }
        else if (evt.getEventID().equalsIgnoreCase("ShowSurface")){
            computeSurface(evt.getEventValue());
        }
        else if (evt.getEventID().equalsIgnoreCase("ShowSecondaryStructure")){
            showSecondaryStructure(evt.getEventValue());
        }
        else{
            // The palette chooser is updated here, and the event still falls through to
            // setDrawProperty below.
            if ( evt.getEventID().equals("Surface.Palette")){
                if (paletteChooser != null){
                    paletteChooser.setPalette(ColorPaletteUtil.getBuiltInPaletteId(evt.getEventValue()));
                }
            }
            else if (evt.getEventID().equals("Surface.ColorType")){
                // This returns the coloring result directly and skips setDrawProperty, the
                // selection bar refresh and the frame rate measure.
                return coloringSurface(null,evt);
            }
            try{
                if (evt.getEventID().startsWith("Colors.")){
                    setColors(evt.getEventID(),evt.getEventValue());
                }
                
                graphicScene.setDrawProperty(evt.getEventID(),evt.getEventValue(),evt.getEventRange());
                // Only color-related properties trigger a tree refresh.
                if (evt.getEventID().endsWith(".Color") || evt.getEventID().endsWith(".ColorType")){
                    refreshSelectionBar();
                }
                // changing a depth cueing setting turns depth cueing on
                if (evt.getEventID().startsWith("Depthcue.")) {
                    String dc = graphicScene.getDrawProperty("Depthcue");
                    if (dc == null || dc.equalsIgnoreCase("false")) {
                        graphicScene.setDrawProperty("Depthcue", "true");
                        if (menubar != null) {
                            menubar.setDepthcue(true);
                        }
                    }
                    
                }
            }catch(Exception e){
                handleMyErrors(e, "Error setting draw property: "+evt.getEventID()+", "+evt.getEventValue());
                return false;
                
            }catch(OutOfMemoryError ome){
                handleMyErrors(ome, "Not enough memory to complete operation. \n"+
                        "Either close unnecessary components, or restart \n"+
                        "the program and increse the memory available to the JVM.");
                return false;
            }
                
            if (requiresFrameRateMeasure(evt)){
                graphicScene.measureFrameRate();
            }
        }
        finishOperation();
        return true;
    }

    private boolean processComponentEvent(Event evt){
        try{
            UsableObject uo = (UsableObject) evt.getComponent();
            if (evt.getEventID().equals("ShowSurface")){
                computeSurface((MacroMoleculeComponent.MoleculeVisualizer) uo, evt.getEventValue());
            }
            else{
                if (evt.getEventID().equals("Surface.ColorType")){
                    return coloringSurface(uo, evt);
                }
                uo.setDrawProperty(evt.getEventID(), evt.getEventValue());
            }
            if (evt.getEventID().endsWith(".Color") || evt.getEventID().endsWith(".ColorType")){
                refreshSelectionBar();
            }
            if (requiresFrameRateMeasure(evt)){
                graphicScene.measureFrameRate();
            }
            finishOperation();
            return true;
        }catch(Exception e){
            handleMyErrors(e, "Error caused by setting "+evt.getEventID()+", "+evt.getEventValue());
            return false;
        }catch(OutOfMemoryError ome){
            handleMyErrors(ome, "Not enough memory to complete operation. \n"+
                    "Either close unnecessary components, or restart \n"+
                    "the program and increse the memory available to the JVM.");
            return false;
        }
    }

    private boolean processMouseEvent(Event evt){
        if (evt.getEventID().equalsIgnoreCase("mouseDragged")){
            MouseEvent mevt = (MouseEvent) evt.getEvent();
            processDrag(mevt);
            return true;
        }
        if (evt.getEventID().equalsIgnoreCase("mousePressed")){
            MouseEvent mevt = (MouseEvent) evt.getEvent();
            // Antialiasing is switched off for the interaction when antialiasDisable is set.
            // Nothing in this class turns it back on.
            if (graphicScene.isAntialiasEnabled() && antialiasDisable){
                graphicScene.setAntialias(false);
                if (menubar != null){
                    menubar.setAntialias(false);
                }
            }
            id = graphicScene.locateObject(mevt.getX(), mevt.getY(), Label.class);
            // A component index of -1 means no component was hit, so selection is left alone. A
            // hit clears the other selections in that cell first.
            if (id != null && id.getComponentIndex() != -1){
                graphicScene.clearSelection(id.getCellIndex());
                state = 8;
                graphicScene.getGraphicComponent(id).select();
            }
            // Only one model takes the press: translation first, then zoom, then rotation.
            if (translationModel.isTranslationEvent(mevt)){
                translationModel.setMousePressEvent(mevt);
            }
            else if (zoomModel.isZoomEvent(mevt)){
                zoomModel.setMousePressEvent(mevt);
            }
            else if (rotationModel.isRotationPressEvent(mevt)){
                // The rotation area is recomputed on every press when there are several cells, and
                // once before first use with a single cell.
                if (graphicScene.getCellCount() > 1 || !rotationModel.isInitialized()){
                    rotationModel.setSceneSize( graphicScene.getCellLeft(),
                        graphicScene.getViewportHeight() - graphicScene.getCellTop(),
                        graphicScene.getCellWidth() ,
                        graphicScene.getCellHeight() );
                }
                rotationModel.setMousePressEvent(mevt);
            }
            possiblePressInInactive = true;
            prevMouseX = mevt.getX();
            prevMouseY = mevt.getY();
            return true;
        }
        if (evt.getEventID().equalsIgnoreCase("mouseReleased")){
            // The state is reset for any label, but the label is unselected only when it wraps a
            // Monitor.
            if (state == 8 && graphicScene.getGraphicComponent(id) instanceof Label){
                if (((Label) graphicScene.getGraphicComponent(id)).getComponent() instanceof Monitor){
                    graphicScene.getGraphicComponent(id).unSelect();
                }
                id = null;
                state = 1;
            }
            graphicScene.setMotionMode(1);
            // The decaying rotation runs only if a rotation happened since the last release, and
            // the flag is cleared so it runs once.
            if (weakeningRotation && rotated){
                graphicScene.rotateWeakening();
                rotated = false;
            }
            possiblePressInInactive = false;
            return true;
        }
        if (evt.getEventID().equalsIgnoreCase("mouseClicked")){
            MouseEvent mevt = (MouseEvent) evt.getEvent();
            if (isPopupTrigger(mevt)){
                showPopup(evt);
                // A popup click is consumed without a left or middle click action, and it returns
                // false.
                return false;
            }
            setPreConditions(mevt);
            // 0x10: first button, 8: second button
            if ((mevt.getModifiers() & 0x10) != 0){
                processLeftClick(mevt);
            }
            else if ((mevt.getModifiers() & 8) != 0){
                processMiddleClick(mevt);
            }
            if (selectionBar != null){
                selectionBar.refreshTree();
            }
            return true;
        }
        if (evt.getEventID().equalsIgnoreCase("mouseWheelMoved")){
            MouseWheelEvent mevt = (MouseWheelEvent) evt.getEvent();
            // getWheelRotation is negative when the wheel turns away from the user, so the sign is
            // flipped. One notch away gives 1, or 5 without Ctrl; with no toolbar, clipValue then
            // goes from -60 to -55. The value has no bounds.
            int notches = -mevt.getWheelRotation();
            // larger steps unless the control key is held down
            if ((mevt.getModifiersEx() & 0x80) == 0){
                notches *= 5;
            }
            if (toolbar != null){
                toolbar.setNearClipValue(notches);
            }
            else{
                clipValue += notches;
                graphicScene.processEvent("Clipping.Near", ""+clipValue);
                refresh();
            }
            return true;
        }
        // Unrecognized mouse events are reported only in verbose mode, and they return false.
        if (graphicScene.isVerbose()){
            System.out.println("Unknown mouse event: "+evt.getEventID()+", "+evt.getEventValue());
        }
        return false;
    }
}
