package beldetia.marvin.space;

import beldetia.marvin.io.image.exporter.JpegExport;
import beldetia.marvin.io.image.exporter.MsbmpExport;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.monitor.Monitor;

import com.jogamp.opengl.util.TGAWriter;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class MSpaceEventHandler implements
                                   MouseListener,
                                   MouseMotionListener,
                                   MouseWheelListener,
                                   KeyListener,
                                   DropTargetListener,
                                   DragGestureListener,
                                   DragSourceListener {
    
    private GraphicScene graphicScene;
    private JMSpaceTree selectionBar = null;
    private DragSource dragSource = null;
    private int state = 1;
    private int imageWidth, imageHeight;
    private String imageFormat;
    private boolean screenShot = true;
    float rotationAngle = 1.0f;
    private Monitor monitor = null;
    private String labelText = null;
    
    private RotationInterface rotationModel = new RotationModel();
    private ZoomModel zoomModel = new ZoomModel();
    private int popupTrigger = 2;
    
    // control options
    private boolean weakeningRotation = false;
    private boolean antialiasDisable = true;
    
    // log
    private MSpaceLogHandler    logHandler  = new MSpaceLogHandler();
    
    public interface RotationInterface {
        public boolean isInitialized();
        public void setSceneSize(int x0, int y0, int w, int h);        
        public boolean isRotationPressEvent(MouseEvent mevt);
        public boolean isRotationDragEvent(MouseEvent mevt);
        public void setMousePressEvent(MouseEvent mevt);
        public void setRotationEvent(int evt);
        public double[] rotate(MouseEvent mevt);
    }
    
    public interface ZoomInterface {
        public void setMousePressEvent(MouseEvent mevt);
        public void setZoomEvent(int mouseEvt);
        public boolean isZoomEvent(MouseEvent mevt);        
        public boolean isInvertZoom();
        public void setInvertZoom(boolean b);
        public double zoom(MouseEvent mevt);
    }
    
    public interface TranslationInterface {
        public boolean isInitialized();
        public void setSceneSize(int w, int h);
        public void setMousePressEvent(MouseEvent mevt);
        public void setTranslationEvent(int mouseEvt);
        public void setTranslationEvent(int mouseEvt, boolean kevt, int keyEvt);
        public boolean isTranslationEvent(MouseEvent mevt);
        public double[] translate (MouseEvent mevt);
    }
    
    public class TranslationModel implements TranslationInterface {
        private boolean initialized = false;
        private double w, h;
        int translationEvent = MouseEvent.BUTTON3_DOWN_MASK;
        int translationKeyEvent = InputEvent.SHIFT_DOWN_MASK;
        int shiftDragging = InputEvent.BUTTON1_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK;
        private boolean translationKeyNecessary = false;
        private int prevMouseX, prevMouseY;
        
        public void setMousePressEvent(MouseEvent mevt) {
            prevMouseX = mevt.getX();
            prevMouseY = mevt.getY();
        }
        
        public void setTranslationEvent(int mouseEvt) {
            translationEvent = mouseEvt;
            translationKeyNecessary = false;
        }
        
        public void setTranslationEvent(int mouseEvt, boolean kevt, int keyEvt) {
            translationEvent = mouseEvt;
            if(kevt){
                translationKeyNecessary = true;
                translationKeyEvent = keyEvt;
            } else {
                translationKeyNecessary = false;
            }
        }
        
        public boolean isTranslationEvent(MouseEvent mevt) {
            // Shift plus left-button dragging always translates, whatever translation button or
            // key has been configured.
            if((mevt.getModifiersEx() & shiftDragging) == shiftDragging)
                return true;
            if(!translationKeyNecessary){
                return (mevt.getModifiersEx() & translationEvent) != 0;
            }else{
                return ((mevt.getModifiersEx() & translationEvent) != 0 &&
                        (mevt.getModifiersEx() & translationKeyEvent) != 0);
            }
        }
        
        public double[] translate(MouseEvent mevt) {
            double[] s = new double[2];
            s[0] = mevt.getX() - prevMouseX;
            // Screen y grows downwards, so y is inverted to give an upward-positive offset. For
            // example, moving from (10,50) to (13,40) gives {3, 10}.
            s[1] = prevMouseY - mevt.getY();
            prevMouseX = mevt.getX();
            prevMouseY = mevt.getY();
            return s;
        }
        
        public boolean isInitialized() {
            return initialized;
        }
        
        public void setSceneSize(int w, int h) {
            this.w = w;
            this.h = h;
            
            initialized = true;
        }
    }
    
    public class RotationModel implements RotationInterface, Runnable {
        private static final double DEFAULT_SPHERE_RAD_RATIO = 0.8;
        
        private int x0 = 0, y0 = 0,
                    w,
		    cx, cy, r2,
		    prevMouseX, prevMouseY;
        private double[] rotate = new double[3];
	private double sphereRadRatio = DEFAULT_SPHERE_RAD_RATIO;
        private double sphereRadius;
        private boolean initialized = false;
        private boolean intuitive;
        private int rotationEvent = MouseEvent.BUTTON1_DOWN_MASK;
        private long prevTime, currentTime;
        private Thread runnerThread;
        private MSpaceEventHandler handler = null;
        
        RotationModel() {
            runnerThread = null;
        }
        
        RotationModel(int x0, int y0, int w, int h) {
            runnerThread = null;
            this.x0 = x0;
            this.y0 = y0;
            this.w = w;
	    cx = x0 + w / 2;
            cy = y0 + h / 2;
            sphereRadius = h * sphereRadRatio / 2;
            r2 = (int) (sphereRadius * sphereRadius);
        }
    
        public boolean isInitialized() {
            return initialized;
        }
    
        public void setSceneSize(int x0, int y0, int w, int h) {
            this.x0 = x0;
            this.y0 = y0;
            this.w = w;
            cx = x0 + w / 2;
            cy = y0 + h / 2;
            // The trackball radius is 0.8 of half the height. For example, h=500 gives a radius of
            // 200 and r2 = 40000, compared with squared pixel distances.
            sphereRadius = h * sphereRadRatio / 2;
            r2 = (int) (sphereRadius * sphereRadius);
            
            initialized = true;
            // Resizing recomputes the inside-sphere test against the last press point. The centre
            // and radius have moved, and an ongoing drag must use the new ones.
            intuitive = (prevMouseX-cx)*(prevMouseX-cx)+
                        (prevMouseY-cy)*(prevMouseY-cy) < r2;
        }
        
        public boolean isRotationPressEvent(MouseEvent mevt) {
            return (mevt.getModifiersEx() & rotationEvent) != 0;
        }
    
        public boolean isRotationDragEvent(MouseEvent mevt) {
            return (mevt.getModifiersEx() & rotationEvent) != 0;
        }
        
        public void setMousePressEvent(MouseEvent mevt) {
            prevMouseX = mevt.getX();
            prevMouseY = mevt.getY();
            // Decides once per press whether the following drags rotate freely or around z. Moving
            // out of the sphere during the drag does not change the mode.
            intuitive = (prevMouseX-cx)*(prevMouseX-cx)+
                        (prevMouseY-cy)*(prevMouseY-cy) < r2;
    }
    
    /**
     * The returned array is the same field on every call, so a caller that keeps it must copy it
     * before the next drag. A press inside the sphere maps the drag to x/y rotation. A press
     * outside it gives z rotation only.
     */
    public double[] rotate(MouseEvent mevt) {
	int x = mevt.getX(),
	    y = mevt.getY(),
            xChanged = x - prevMouseX,
            xInvertChanged = prevMouseX - x,
            yChanged = y - prevMouseY,
            yInvertChanged = prevMouseY - y,
            xx, yy;
	
        if(intuitive){
            rotate[0] = yChanged;
            rotate[1] = xChanged;
            rotate[2] = 0;
	} else {
	    // outside the sphere: rotate around the z axis, direction depends on the scene triangle
	    xx = x - x0;
	    yy = y - y0;
	    if(xx + yy < w){
                if(yy > xx){
                    rotate[0] = 0;
                    rotate[1] = 0;
                    rotate[2] = yChanged/2;
		} else {
                    rotate[0] = 0;
                    rotate[1] = 0;
                    rotate[2] = xInvertChanged/2;
		}
            }else{
                if(yy > xx) {
                    rotate[0] = 0;
                    rotate[1] = 0;
                    rotate[2] = xChanged/2;
		} else {
                    rotate[0] = 0;
                    rotate[1] = 0;
                    rotate[2] = yInvertChanged/2;
		}
	    }
        }
        prevMouseX = x;
        prevMouseY = y;
        
        return rotate;
    }
    
    public void setRotationEvent(int evt) {
        rotationEvent = evt;
    }
    
    public void run() {
        prevTime = System.currentTimeMillis();
        currentTime = prevTime;
        // The loop ends once stop() clears runnerThread. It also returns at once when run() is
        // called on any other thread.
        while(Thread.currentThread() == runnerThread) {
            step();
        }
    }
    
    public void step() {
        currentTime = System.currentTimeMillis();
        int dt = (int)(currentTime - prevTime);
        // Sleeps only when some time has passed since run() began. Each step then queues an
        // Animate event and requests a repaint.
        if(dt>0) {
            try {
                Thread.sleep(10);
            }catch(InterruptedException e) {}
            currentTime += dt;
        }
        
        if(handler != null) {
            handler.putEventToQueue(new Event("Animate", ""));
            handler.refresh();
        }
    }
    
    public void start() {
        if(runnerThread == null) {
            runnerThread = new Thread(this, "MSpace-Animation");
            runnerThread.start();
        }
    }

    public void stop() {
        runnerThread = null;
    }
    
    public void setAnimationHandler(MSpaceEventHandler handler) {
        this.handler = handler;
    }

    }
    
    public class ZoomModel implements ZoomInterface {
        private int prevMouseY;
        int zoomEvent = MouseEvent.BUTTON2_DOWN_MASK;
        int altDragging = InputEvent.BUTTON1_DOWN_MASK +
                            InputEvent.ALT_DOWN_MASK;
        boolean invertZoom = false;
        
        public boolean isZoomEvent(MouseEvent mevt) {            
            // The configured zoom button or Alt plus left-button dragging both zoom. The Alt check
            // needs both bits set, not just one.
            return ((mevt.getModifiersEx() & zoomEvent) != 0 ||
                    (mevt.getModifiersEx() & altDragging) == altDragging);
        }

        public void setZoomEvent(int evt) {
            zoomEvent = evt;
        }
        
        public void setMousePressEvent(MouseEvent mevt) {
            prevMouseY = mevt.getY();
        }
        
        public boolean isInvertZoom() {
            return invertZoom;
        }
            
        public void setInvertZoom(boolean b) {
            invertZoom = b;            
        }
        
        public double zoom(MouseEvent mevt) {
            // The vertical drag distance since the last event becomes the zoom amount, and
            // invertZoom flips its sign.
            double z = (invertZoom ? 
                            prevMouseY - mevt.getY() :
                            mevt.getY() - prevMouseY );
            prevMouseY = mevt.getY();
            
            return z;
        }
    }
    
    public void keyPressed (KeyEvent e) {
        // Escape aborts log processing only while its processor thread exists. Label editing below
        // also reacts to Escape.
        if(logHandler != null && logHandler.logProcessorThread != null && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            stopAnimation();
        }

        // label editing mode
        if (state == 9) {
            Label label = (Label)monitor;          
            String text = label.getText();
            
            if(text == null) {
                label.setText(label.getSelectedItem().getDescription());
                text = label.getText();
            }
            
            // The label's text before the first keystroke is kept so that Escape can restore it.
            if(labelText == null) {
                labelText = ""+text;
            }
                
            if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if(labelText != null) {
                    label.setText(labelText);
                }
                monitor = null;
                state = 1;
                refresh();

                return;
            }
            
            // Enter keeps the edited text and only leaves editing mode, without a repaint.
            if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    monitor = null;
                    state = 1;                    
                
                return;
            }
            
            if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE && text.length() > 0) {
                label.setText(text.substring(0, text.length() - 1));
            } else if(e.getKeyCode() == KeyEvent.VK_DOWN) {
                // The down arrow inserts a line break into the label.
                label.setText(text + "\n");
            } else {
                label.setText(text + e.getKeyChar());
            }
            
            refresh();
        }
    }

    public void keyReleased (KeyEvent e) {
    }

    public void keyTyped(KeyEvent e){
    }
    
    // CONFIG METHOD
    
    public boolean isPopupTrigger(MouseEvent mevt) {
        // popupTrigger 2 means the right button opens the popup. Any other value means a
        // left-button double click opens it.
        if(popupTrigger == 2) {
            return (mevt.getModifiers() & MouseEvent.BUTTON3_MASK) != 0;
        } else {
            return (mevt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0 && mevt.getClickCount() == 2;
        }
    }
    
    // DRAG AND DROP
            
    public void dragEnter(DropTargetDragEvent dtde){
    }
    
    public void dragOver(DropTargetDragEvent dtde){
    }
    
    public void dropActionChanged(DropTargetDragEvent dtde){
    }
    
    public void drop (DropTargetDropEvent ev) {
        ev.acceptDrop (ev.getSourceActions ());
        Transferable t = ev.getTransferable ();
        Object dropMol = null;
        try {
            // An IOException leaves dropMol null, so it ends in the same error dialog as an
            // unsupported object.
            dropMol =  ClipboardHandler.getObjectFromTransferable(t, null);
        } catch (IOException ex) {
        }
        if (dropMol != null) {
            paste(dropMol);
        }
        else {
            handleMyErrors("Cannot import molecule from this object.", "Drop error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    public void dragExit(DropTargetEvent dte){
    }
        
    public void dragGestureRecognized(DragGestureEvent dge){
        if(selectionBar != null) {
            selectionBar.drag(dragSource, dge, this);
        }
    }
    
    public void dragEnter(DragSourceDragEvent dsde){
    }
    
    public void dragOver(DragSourceDragEvent dsde){
    }
    
    public void dropActionChanged(DragSourceDragEvent dsde){
    }
    
    public void dragDropEnd(DragSourceDropEvent dsde){
    }
    
    public void dragExit(DragSourceEvent dse){
    }
    
    // animation
    
    public void startAnimation(){
        try {
            // The terminate flag is cleared first, so a stop requested earlier does not abort the
            // new replay. The scene is emptied and reset before the demo log is processed.
            logHandler.processTerminateRequired = false;
            graphicScene.removeAllComponents();
            graphicScene.resetSettings();
            graphicScene.resetView();
            processLog(new AnimationDemo().getInputStream(), true);
        } catch (Exception ex) {
            handleMyErrors(ex, "An error has occured during log processing. \nLog processing has been stopped.");
        }
    }
    
    public void stopAnimation(){
        System.out.println("TERMINATE LOG PROCESSING");
        System.out.println("Terminate at " + Calendar.getInstance().getTime());
        // Only sets the flag. The log processing ends when it next checks the flag.
        logHandler.processTerminateRequired = true;
    }
   
    private void deleteAllButMolecules() {
        try {
            graphicScene.getActiveCell().removeComponent(SecondaryStructureComponent.class);
            graphicScene.getActiveCell().removeComponent(MolecularSurfaceComponent.class);
            updateSelectionBar();
        }
        catch (NullPointerException ex) {
            System.out.println("The given cell cannot be accessed (" + ex.getMessage() + ")");
        }
    }
    
    /** Starts or stops the idle rotation.
     *
     * @param b    true: starts the idle rotation
     *              false: stops the idle rotation
     *
     */
    public void idleRotation(boolean b) {
        if(b) {
            ((RotationModel)rotationModel).start();
            ((RotationModel)rotationModel).run();
            ((RotationModel)rotationModel).setAnimationHandler((MSpaceEventHandler)this);
        } else {
            ((RotationModel)rotationModel).stop();
        }
    }
    
    public void exportImage(String f) {
        imageWidth = graphicScene.getWidth(); 
        imageHeight = graphicScene.getHeight();
        imageFormat = "png";
        screenShot = true;
        
        // Only records the size, format and mode, then queues the export. The file is written when
        // the queued ExportImage event is handled, using these fields.
        putEventToQueue(new Event("ExportImage", f));
        refresh();
    }
    
    public void exportImage(String f, String format) {
        imageWidth = graphicScene.getWidth(); 
        imageHeight = graphicScene.getHeight();
        imageFormat = format;
        screenShot = true;
        
        putEventToQueue(new Event("ExportImage", f));
        refresh();
    }
    
    public void exportImage(String f, int width, int height, String format) {
        imageWidth = width; 
        imageHeight = height;
        // Lower-cased because the format checks in saving and conversion compare against
        // lower-case names.
        imageFormat = format.toLowerCase();
        screenShot = false;
        
        putEventToQueue(new Event("ExportImage", f));
        refresh();
    }
 
    private boolean saveImage(String fileName) {
        startOperation("Exporting image...");
        
        // Adds the extension unless the name already ends with it in lower or upper case.
        if (!fileName.endsWith("." + imageFormat) && !fileName.endsWith("." + imageFormat.toUpperCase())) {
            fileName = fileName + "." + imageFormat;
        }
        
        try {
            if (graphicScene.isVerbose()) {
                System.out.println("Image size: " + imageWidth + " x " + imageHeight);
                System.out.println("Writing image " + fileName);
            }
            
            // The directory part is cut at the last separator. A name with no separator throws
            // here, and the exception is reported as an export error.
            File file, imageFile = new File(fileName), imagedir = new File(fileName.substring(0, fileName.lastIndexOf(File.separatorChar)));
            imagedir.mkdirs();
            
            // A screenshot saves the rendered frame. Otherwise the scene is rendered off-screen at
            // the requested size into a TGA buffer.
            if(screenShot) {
                
                if(imageFormat.equals("png")) {
                    file = imageFile;
                } else {
                    file = new File(fileName + ".png");
                }

                BufferedImage screenshot = graphicScene.getBufferedImage();
                ImageIO.write(screenshot, "png", imageFile);
                if(!imageFormat.equals("png")) {
                    convert(screenshot, imageFormat, imageFile);
                    file.delete();
                }
                
            } else {
                
                ByteBuffer buf = null;
                int res;
                TGAWriter tga;
                
                if(imageFormat.equals("tga")) {
                    file = imageFile;
                } else {
                    // For non-TGA formats the TGA is only an intermediate file. It is deleted when
                    // the JVM exits.
                    String tmpName = fileName.substring(fileName.lastIndexOf(File.separator));
                    file = File.createTempFile(tmpName, ".tga");
                    file.deleteOnExit();
                }
              
                tga = new TGAWriter();
        
                tga.open(file, imageWidth, imageHeight, false);
                buf = tga.getImageData();

                res = graphicScene.createImage(buf, imageWidth, imageHeight);
                
                // createImage returns -1 when no cell is selected and 0 on success. Any other
                // value is an export error.
                switch (res) {
                    case -1:
                        JOptionPane.showMessageDialog(null, "Please select a cell to export an image from.");
                        break;
                    case 0: 
                        
                        if (tga != null) {
                            tga.close();
                        }
                        
                        // The buffer still holds the pixels after the TGA is closed, so it can be
                        // converted to the requested format.
                        if(!imageFormat.equals("tga")) {
                            convert(getBufferedImage(buf, imageWidth, imageHeight), imageFormat, imageFile);
                        }
                        break;
                    default :
                        JOptionPane.showMessageDialog(null, "An error occured during export.");
                        break;
                }
            }
            
            
            finishOperation();
            return true;
        } catch (Exception e) {
            handleMyErrors(e, "Error during image export");
            return false;
        } catch (OutOfMemoryError ome) {
            handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
            return false;
        }
    }

    /**
     * Converts the TGA pixel buffer into an opaque ARGB image. The buffer holds w*h*3 bytes in B,
     * G, R order, with the bottom row first, so rows are read from the end backwards. For example,
     * with w=2 and h=2, row 0 of the image comes from bytes 6..11 and row 1 from bytes 0..5.
     */
    private BufferedImage getBufferedImage (ByteBuffer buf, int w, int h) {
        BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] pixelInts = new int[w*h];
        int iR, iG, iB;

        // Convert BGR bytes to ARGB ints, taking the rows bottom-up
        int p = w*h*3; // Points to the first byte of each row.
        int i = 0;
        int w3 = w*3;
        for (int row = 0; row < h; row++) {
            // Step back one row before reading, so the first pass starts at byte w*h*3 - w*3.
            p -= w3;
            int q = p;
            for (int col = 0; col < w; col++) {
                iB = buf.get(q++);
                iG = buf.get(q++);
                iR = buf.get(q++);

                // buf.get returns a signed byte, so each channel is masked with 0xFF. A byte of -1
                // becomes 255, not a negative int that would spread into the alpha bits.
                pixelInts[i++] =
                        0xFF000000
                        | ((iR & 0x000000FF) << 16)
                        | ((iG & 0x000000FF) << 8)
                        | (iB & 0x000000FF);

            }
        }

        bufferedImage.setRGB(0, 0, w, h, pixelInts, 0, w);
        return bufferedImage;
    }
    
    public void convert(BufferedImage bufferedImage, String format, File outputFile) {
        try {
            // The choice follows the imageFormat field, not the format argument.
            if(imageFormat.equals("png")) {
                ImageIO.write(bufferedImage, format, outputFile);
                return;
            }

            MsbmpExport bmpe;
            JpegExport  jpge;
            byte[] bytes = null;
            FileOutputStream fout;

            if(imageFormat.equals("bmp")) {
                bmpe = new MsbmpExport();
                bytes = bmpe.doExportImage(bufferedImage, null);
            } else if(imageFormat.equals("jpeg") || imageFormat.equals("jpg")) {
                jpge = new JpegExport();
                // JPEG export uses the highest quality setting.
                jpge.qualityValue = 100;
                bytes = jpge.doExportImage(bufferedImage, null);
            }
            
            // Formats other than png, bmp, jpeg and jpg produce no bytes, so nothing is written.
            if(bytes == null) return;
            
            fout = new FileOutputStream(outputFile);
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            handleMyErrors(e, "Error during image conversion");
        } catch (OutOfMemoryError ome) {
            handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
        }
    }
    
    public void initOptions(JMSpaceOptionsDialog.MSpaceOptions options) {

        options.ligandOptions.init(0.4, 0.1, 0.3, 2, 100, 50, true, false, false, true);
        options.proteinOptions.init(0.4, 0.1, 0.15, 2, 100, 50, true, false, false, true);
        options.waterOptions.init(0.4f, 0.1, 0.15, 0.5, 100, 50, true, false, false, true);
        options.ionOptions.init(0.4, 0.0, 0.0f, 2, 0, 0, false, false, false, true);

        options.colorOptions.init(graphicScene.getBackgroundColorF(), graphicScene.isTransparentBackgroundEnabled(), graphicScene.isSmoothBackgroundEnabled(), 
                MoleculeComponent.DEFAULT_COLOR, PolymerVisualizer.DEFAULT_COLOR, WaterVisualizer.DEFAULT_COLOR, 
                IonVisualizer.DEFAULT_COLOR, SurfaceComponent.DEFAULT_COLOR, Colors.helixColorF, Colors.sheetColorF, 
                Colors.turnColorF, Colors.coilColorF, true);
        
        // The first control option is fixed at 1. Zoom inversion, weakened rotation, antialias
        // disabling and the rotation angle come from this handler's current state.
        options.controlOptions.init(1, zoomModel.invertZoom, false, weakeningRotation, antialiasDisable, rotationAngle);
        options.surfaceOptions.init(true, false, 1.4f, 0.55f);
        options.secondaryOptions.init(1.2f, 0.3f, 2.5f, 3.8f, true, 1.2f, 0.4f, 3.8f, true, 0.3f, 0.3f, true, 6);
    }
}
