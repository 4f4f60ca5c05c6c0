package beldetia.marvin.space;
import beldetia.marvin.space.gui.ErrorDialog;
import beldetia.marvin.space.monitor.AngleMonitor;
import beldetia.marvin.space.monitor.DihedralMonitor;
import beldetia.marvin.space.monitor.DistanceMonitor;
import beldetia.marvin.space.monitor.MeasurementMonitor;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.util.CallbackIface;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handles mouse, key and drag-and-drop input for the scene and can record events to a text log and
 * replay them.
 */
public class MSpaceEventHandler implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, DropTargetListener, DragGestureListener, DragSourceListener {
    private static final int INITIAL = 1;
    private GraphicScene graphicScene;
    private ErrorDialog errorDialog;
    private int state = INITIAL;
    private Monitor monitor = null;
    private UOID id;
    private int cellIdx;
    private MSpaceLogHandler logHandler = new MSpaceLogHandler();
    private boolean log = false;
    private boolean logProcessing = false;
    /**
     * A set, so a callback registered twice is held once; call order is not defined.
     */
    private Set<CallbackIface> processEventCallbacks = new HashSet<>();
    
    
    /////////////L O G////////////

    public class MSpaceLogHandler {

        /**
         * Log lines are space-separated tokens starting with an event id; the event-specific
         * fields follow in a fixed order.
         */
        private InputStream logIs = null;

        private JFileChooser logCreator;

        BufferedWriter out = null;

        int wait = 0;

        private boolean verbose = false;

        private boolean recordMouseEvents = true;

        private boolean haltOnError = true;

        private boolean startLog() throws Exception {


            if (logCreator == null){
                logCreator = new JFileChooser();
            }
            int returnVal = logCreator.showSaveDialog(graphicScene);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                if (logCreator.getSelectedFile() != null){
                    File logFile = new File(logCreator.getSelectedFile().getPath());
                    if (logFile.exists()) {
                        int mode = JOptionPane.showConfirmDialog (graphicScene, "File " + logFile.getName() + " exists. "
                                + "Would you like to append to the existing log file?",
                                "File exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        // Only an explicit No aborts; closing the dialog counts as appending.
                        if (mode == JOptionPane.NO_OPTION) return false;
                    }
                    
                    int mode = JOptionPane.showConfirmDialog (graphicScene, "Would you like to log mouse events?",
                                "Log setting", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Any answer other than Yes turns mouse recording off.
                    recordMouseEvents = (mode == JOptionPane.YES_OPTION);

                    System.out.println("creating " + logFile.getPath());
                    // The file is opened in append mode, so a header is written at each start,
                    // also into an existing log.
                    out  = new BufferedWriter(new FileWriter(logFile, true));
                    out.write("MarvinSpace Log File");
                    out.newLine();
                    out.newLine();
                    return true;
                }
            }
            return false;

        }

        private void closeLog() throws Exception {
            // out is set to null so a second close does nothing.
            if (out != null) {
                System.out.println("closing log file");
                out.close();
                out = null;
            }
            logIs  = null;
        }


        public void record(Event evt) throws Exception {
            if (evt.getEventID().startsWith("mouse")) {
                if (!recordMouseEvents) return;
                if (verbose) System.out.println("record " + evt.getEventID() + ", " + evt.getEventValue());
                recordMouseEvent(evt);
            }
            
            else {

                if (evt.getEventRange() == 1) {

                    out.write(evt.getEventID() + " " + evt.getEventValue());
                    if (verbose) System.out.println("record " + evt.getEventID() + ", " + evt.getEventValue());
                }
                else if (evt.getEventRange() == 3) {
                    String w = evt.getEventID() + " " + evt.getEventValue() + " " + evt.getRangeAsString();
                    // Only a UsableObject can be addressed again on replay; anything else is
                    // dropped with no line written.
                    if (!(evt.getComponent() instanceof UsableObject)) return;
                    UsableObject uo = (UsableObject)evt.getComponent();
                    UOID id = uo.getId();
                    // Range-3 lines end with the cell and component index, which process(String,
                    // String, int, int) uses to find the component again.
                    w = w + " " + id.getCellIndex() + " " + id.getComponentIndex();
                    // A non-graphic component writes nothing here, but the newline below still
                    // adds an empty line.
                    if (uo.isGraphicComponent()){
                        out.write(w);
                        if (verbose) System.out.println("record " + w);
                    }
                }
            }
            // recordMouseEvent writes no line terminator, so this newline closes mouse records
            // too. The return of a skipped popup click still reaches it and leaves an empty line.
            out.newLine();
           
        }

        public void record(String s) throws Exception {
            // Free-form lines get a "--" prefix to set them apart from recorded events.
            out.write("--" + s);
            if (verbose) System.out.println("record --" + s);
            out.newLine();
        }

        public void recordCurrentView() throws Exception {
            GraphicCell ac = graphicScene.getActiveCell();
            if (ac == null) return;
            // View lines are written in the order zoomTo, center, shiftTo, rotateTo, each with the
            // "--" prefix. Nothing is written without an active cell.
            record("zoomTo " + ac.getCameraZ());
            float[] c = ac.getTransformationCenter();
            record("center " + c[0] + " " + c[1] + " " + c[2]);
            float[] rm = ac.getRotateMatrix();
            String rs = "rotateTo";
            // All 16 entries of the 4x4 rotation matrix are written so rotateTo can rebuild it.
            for (int i = 0; i < 16; i++) rs += (" " + rm[i]);
            double sx = graphicScene.getShiftX(ac.getId().getCellIndex());
            double sy = graphicScene.getShiftY(ac.getId().getCellIndex());
            record("shiftTo " + sx + " " + sy);
            record(rs);
            
        }

        private void process(String eventID, String eventValue) {
            if (verbose) System.out.println("processing " + eventID + " " + eventValue);
            
            putEventToQueue(new Event(eventID, eventValue));
        }

        private void process(String eventID, String eventValue, int cellIndex, int componentIndex) {
            // The component is found by index at replay time, so the scene must hold the same
            // cells and components in the same order as when recorded.
            Object c = graphicScene.getGraphicComponent(cellIndex, componentIndex);
            if (verbose) System.out.println("processing " + eventID + " " + eventValue + " " + cellIndex + " " + componentIndex);
            putEventToQueue(new Event(c, eventID, eventValue));
        }

        private void recordMouseEvent(Event evt) throws Exception {

            MouseEvent mevt = (MouseEvent)evt.getEvent();
            // Popup-trigger clicks are not recorded.
            if (isPopupTrigger(mevt) && evt.getEventID().equals("mouseClicked")) return;
            // Field order is id, modifiers, x, y, clickCount; processMouseEvent reads the same
            // order, so both must change together.
            String mrec = evt.getEventID() + " " +  mevt.getModifiers() + " " + mevt.getX() + " " + mevt.getY() + " " + mevt.getClickCount();
            if (verbose) System.out.println(mrec);
            out.write(mrec);
            
        }


        private void processMouseEvent(String eventId, StringTokenizer st){

            int modifiers = Integer.parseInt(st.nextToken());
            int x = Integer.parseInt(st.nextToken());
            int y = Integer.parseInt(st.nextToken());
            int clickCount = Integer.parseInt(st.nextToken());
            // A replayed event gets id 0, time 0 and popupTrigger false; its kind comes from
            // eventId in the wrapping Event.
            MouseEvent me = new MouseEvent(graphicScene, 0, 0L, modifiers, x, y, clickCount, false);
            putEventToQueue(new Event(me, eventId, ""));

        }

        private void processLoadEvent(String line) throws Exception {
            try {
                if (verbose) System.out.println("Load " + line);
                // A line of exactly four characters is taken as a structure ID and fetched from
                // RCSB; any other length is read as a file path.
                if (line.length() == 4) {
                      if (verbose) System.out.println("downloading from http://rcsb.org");
                      readPDB(MSpaceEasy.getMolInputStream(MSpaceEasy.getRCSBLink(line, true)));
                }
                else{

                    readMoleculeFile(line);
                }
                graphicScene.resetView();
                refresh();
            }
            catch(Exception e){
                System.out.println("========LOAD ERROR==========");
                // With haltOnError the exception stops the replay; otherwise the error dialog is
                // hidden on the event thread and replay goes on.
                if (haltOnError)  throw e;
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        errorDialog.setVisible(false);
                    }
                 });
            }
            
        }

        private void processOtherEvent(String line) throws Exception {
            if (verbose) System.out.println(line);
            try {
                StringTokenizer st = new StringTokenizer(line);
                String eventId = st.nextToken();
                if (eventId.equals("select") || eventId.equals("unSelect")){

                    UsableObject uo = getUsableObject(st);
                    if (eventId.equals("select"))         uo.select();
                    else                                  uo.unSelect();
                }
                else if (eventId.equals("setVisible")){
                    // Any token other than "true", in any case, gives false.
                    boolean state = Boolean.valueOf(st.nextToken());
                    UsableObject uo = getUsableObject(st);
                    uo.setVisible(state);
                }
                else if (eventId.equals("ZoomToPocket")){
                    if (st.hasMoreTokens()){
                        UsableObject uo = getUsableObject(st);
                        if (uo instanceof MoleculeComponent){
                            zoomToPocket((MoleculeComponent)uo);
                        }
                    }
                    else zoomToPocket();
                    
                }
                else if (eventId.equals("DistanceMonitor")){
                    // itemCount element records follow, five integers each.
                    int itemCount = Integer.parseInt(st.nextToken());
                    addMonitor(new DistanceMonitor(), itemCount, st);
                }
                else if (eventId.equals("AngleMonitor")){
                    int itemCount = Integer.parseInt(st.nextToken());
                    addMonitor(new AngleMonitor(), itemCount, st);
                }
                else if (eventId.equals("DihedralMonitor")){
                    int itemCount = Integer.parseInt(st.nextToken());
                    addMonitor(new DihedralMonitor(), itemCount, st);
                }
                else if (eventId.equals("PharmacophorePoint")){
                    
                    addPharmacophorePoint(st);
                    graphicScene.clearSelection(cellIdx);
                }
                else if (eventId.equals("rotate")){
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());

                    graphicScene.rotate(x, y, z);
                }
                else if (eventId.equals("rotateTo")){

                    // Exactly 16 values are read, matching the 4x4 matrix written by
                    // recordCurrentView; each is parsed as double and narrowed to float.
                    float[] rm = new float[16];
                    for (int i = 0; i < 16; i++){
                        rm[i] = (float)Double.parseDouble(st.nextToken());
                    }
                    graphicScene.rotateTo(rm);
                }
                else if (eventId.equals("rotateAnimated")){
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());

                    if (st.hasMoreTokens()) {
                        int n = Integer.parseInt(st.nextToken());
                        graphicScene.rotateAnimated(x, y, z, n);
                    }
                    else graphicScene.rotateAnimated(x, y, z);
                }
                else if (eventId.equals("zoom")){
                   double f = Double.parseDouble(st.nextToken());
                   graphicScene.zoom(f);
                }
                else if (eventId.equals("zoomTo")){
                   double f = Double.parseDouble(st.nextToken());
                   try {
                        // zoomTo is absolute; the difference from the current camera Z is passed
                        // to the relative zoom, so target 10 with camera at 4 gives zoom(6). With
                        // no active cell the NullPointerException is caught and only printed.
                        double z = f - graphicScene.getActiveCell().getCameraZ();
                        graphicScene.zoom(z);
                   }
                   catch(NullPointerException ex){
                       System.out.println("The given cell cannot be accessed (" + ex.getMessage() + ")");
                       
                   }
                   
                }
                else if (eventId.equals("zoomAnimated")){
                   double f = Double.parseDouble(st.nextToken());
                   int n = Integer.parseInt(st.nextToken());
                   graphicScene.zoomAnimated(f, n);
                }
                else if (eventId.equals("zoomAnimatedTo")){
                   double f = Double.parseDouble(st.nextToken());
                   int n = Integer.parseInt(st.nextToken());
                   try {
                        double z = f - graphicScene.getActiveCell().getCameraZ();
                        // The step count scales with the zoom distance in integer arithmetic: n=50
                        // and z=-250.7 give (50*250)/100 = 125 steps, and any |z| below 1 gives 0.
                        graphicScene.zoomAnimated(z, n * (int) Math.abs(z)/100);
                   }
                   catch(NullPointerException ex){
                        System.out.println("The given cell cannot be accessed (" + ex.getMessage() + ")");

                   }
                }
                else if (eventId.equals("shift")){
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    graphicScene.shift(x, y);
                }
                else if (eventId.equals("shiftTo")){
                   double x = Double.parseDouble(st.nextToken());
                   double y = Double.parseDouble(st.nextToken());
                   try {
                        // shiftTo is absolute in the same way: the current shift of the active
                        // cell is subtracted before the relative shift is applied.
                        double sx = x - graphicScene.getShiftX(graphicScene.getActiveCellIndex());
                        double sy = y - graphicScene.getShiftY(graphicScene.getActiveCellIndex());
                        graphicScene.shift(sx, sy);
                   }
                   catch(NullPointerException ex){
                       System.out.println("The given cell cannot be accessed (" + ex.getMessage() + ")");
                   }
                }
                else if (eventId.equals("shiftAnimated")){
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    int n = Integer.parseInt(st.nextToken());
                    graphicScene.shiftAnimated(x, y, n);
                }
               else if (eventId.equals("center")){

                    float c[] = new float[3];
                    c[0] = Float.parseFloat(st.nextToken());
                    c[1] = Float.parseFloat(st.nextToken());
                    c[2] = Float.parseFloat(st.nextToken());
                    graphicScene.setTransformationCenter(c);
                }
               else if (eventId.equals("wait")){
                   // Only stores the value; nothing waits here.
                   wait = Integer.parseInt(st.nextToken());
               }
               else if (eventId.equals("createLabels")){

                   createLabels(st.nextToken());
               }
               else if (eventId.equals("ShowSurface")){
                    String type = st.nextToken();
                    UsableObject uo = getUsableObject(st);
                    if (uo instanceof MacroMoleculeComponent.MoleculeVisualizer) computeSurface((MacroMoleculeComponent.MoleculeVisualizer)uo, type);
               }
               else if (eventId.equals("exclusiveDrawing")){
                   String state = st.nextToken();
                   UsableObject uo = getUsableObject(st);
                   // Any token other than "true", in any case, turns exclusive drawing off.
                   if (uo instanceof MolecularSurfaceComponent) ((MolecularSurfaceComponent)uo).setExclusiveDrawing(Boolean.valueOf(state));
               }

            }
            catch (IndexOutOfBoundsException ex){
                System.out.println("The component cannot be accessed (" + ex.getMessage() + ")");
            }
            
        }

        private void addMonitor(MeasurementMonitor mm, int itemCount, StringTokenizer st) throws Exception {

            for (int i = 0; i < itemCount; i++){
                mm.selectItem(getComponentElement(st, mm));
            }
            monitor = mm;
            graphicScene.addComponent(monitor);
            attachLabel();
            mm.refresh();

        }

        private void addPharmacophorePoint(StringTokenizer st) throws Exception{

            PharmacophorePoint ph = new PharmacophorePoint();
            // A count of type names comes first, then the names, then x y z. Unknown names are
            // consumed but set nothing.
            int types = Integer.parseInt(st.nextToken());
            for (int i = 0; i < types; i++){
                String type = st.nextToken();
                if (type.equals("Acceptor")) ph.setAcceptor(true);
                else if (type.equals("Donor")) ph.setDonor(true);
                else if (type.equals("Anionic")) ph.setAnionic(true);
                else if (type.equals("Cationic")) ph.setCationic(true);
                else if (type.equals("Aromatic")) ph.setAromatic(true);
                else if (type.equals("Excluded")) ph.setExcluded(true);
                else if (type.equals("Hydrophobic")) ph.setHydrophobic(true);
            }

            float x = Float.parseFloat(st.nextToken());
            float y = Float.parseFloat(st.nextToken());
            float z = Float.parseFloat(st.nextToken());
            ph.setPosition(x, y, z);

            graphicScene.addComponent(ph);
        }


        /**
         * Reads five integers: cell index, component index, cpId, cpType and cIndex. The selection
         * cleared is that of cellIdx, not of the parsed cell.
         */
        private ComponentElement getComponentElement(StringTokenizer st, Monitor monitor){
            int cellIndex = Integer.parseInt(st.nextToken());
            int componentIndex = Integer.parseInt(st.nextToken());
            int cpId = Integer.parseInt(st.nextToken());
            int cpType = Integer.parseInt(st.nextToken());
            int cIndex = Integer.parseInt(st.nextToken());
            GraphicComponent gc = graphicScene.getGraphicComponent(cellIndex, componentIndex);
            ComponentElement ce =  new ComponentElement(gc, cpId, cpType, cIndex);
            gc.associate(monitor);
            graphicScene.clearSelection(cellIdx);
            return ce;
        }

        /**
         * Reads three integers: cell index, component index and cpId.
         */
        private UsableObject getUsableObject(StringTokenizer st){
            int cellIndex = Integer.parseInt(st.nextToken());
            int componentIndex = Integer.parseInt(st.nextToken());
            int cpId = Integer.parseInt(st.nextToken());
            UOID id = new UOID(cellIndex, componentIndex, cpId);
            return graphicScene.getGraphicComponent(id).getUsableObject(id);
        }



    }

    /**
     * log is true only if a file was opened; a cancelled dialog leaves it false.
     */
    public void startLog(){
        try {
            log = logHandler.startLog();
        }  catch (Exception e) {
            handleMyErrors(e, "Error starting to log");
        }
    }
    
    public void closeLog(){
        
        try {
            logHandler.closeLog();
            log = false;
        }
        catch (Exception e) {
            handleMyErrors(e, "Error closing log file");
        }
    }
    
    
    public void processLog(){
        try {
            logHandler.processLog();
            
        }
        catch (Exception e) {
            handleMyErrors(e, "Error processing log file");
        }
    }
    

    public void logCurrentView(){
        // Nothing is recorded unless a log file is open.
        if (log) {
            try {
                logHandler.recordCurrentView();
            }
            catch (Exception e){
                handleMyErrors(e, "Error recording current view");
            }
        }
    }


    /**
     * Defaults: no repeat, halt on error.
     */
    public void processLog(File f) throws FileNotFoundException {
        processLog(f, false);
    }


    public void processLog(File f, boolean repeat) throws FileNotFoundException {
        processLog(new FileInputStream(f),repeat);
    }
    
    public void processLog(File f, boolean repeat, boolean haltOnError) throws FileNotFoundException{
        processLog(new FileInputStream(f),repeat, haltOnError);
    }
    
    public void processLog(InputStream is, boolean repeat) {
        processLog(is, repeat, true);
    }
    
    public void processLog(InputStream is, boolean repeat,boolean haltOnError) {
        try {
            // Set before replay starts; this method clears it only when replay throws.
            logProcessing = true;
            logHandler.setRepeatEnabled(repeat);
            logHandler.setHaltOnError(haltOnError);
            logHandler.processLog(is);
            updateSelectionBar();
        }
        catch (Exception e) {
            logProcessing = false;
            handleMyErrors(e, "Error processing log file");
        }
    }
    
    
    public boolean isLogProcessingFinished(){
        return !logProcessing;
    }

    public void registerEventCallback(CallbackIface f) {
        processEventCallbacks.add(f);
    }
    
    public void unregisterEventCallback(CallbackIface f) {
    	processEventCallbacks.remove(f);
    }

    ///// LOG END ////////


    public interface TranslationInterface{
        boolean isInitialized();
        void setSceneSize(int width, int height);
        void setMousePressEvent(MouseEvent evt);
        void setTranslationEvent(int state);
        void setTranslationEvent(int state, boolean zoom, int zoomDx);
        boolean isTranslationEvent(MouseEvent evt);
        double[] translate(MouseEvent evt);

    }

     public interface ZoomInterface{
        void setMousePressEvent(MouseEvent evt);
        void setZoomEvent(int state);
        boolean isZoomEvent(MouseEvent evt);
        public boolean isInvertZoom();
        public void setInvertZoom(boolean invertZoom);
        double zoom(MouseEvent evt);
    }

     public interface RotationInterface{
        boolean isInitialized();
        void setSceneSize(int wi, int he, int max, int min);
        boolean isRotationPressEvent(MouseEvent evt);
        boolean isRotationDragEvent(MouseEvent evt);
        void setMousePressEvent(MouseEvent evt);
        void setRotationEvent(int state);
        double[] rotate(MouseEvent e);

    }

}
