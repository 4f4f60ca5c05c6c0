package beldetia.marvin.space;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;

import java.awt.Color;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.StringTokenizer;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class MSpaceEventHandler implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener,
        DropTargetListener, DragGestureListener, DragSourceListener {

    private GraphicScene graphicScene;
    private JMSpaceOptionsDialog.MSpaceOptions options = null;
    private RotationInterface rotationModel = new RotationModel();
    private ZoomModel zoomModel = new ZoomModel();
    private TranslationModel translationModel = new TranslationModel();
    private int popupTrigger = 2;
    private boolean logProcessing = false;

    /**
     * options starts as null and must be assigned before this is called. Each group sends only
     * changed values, and the view is refreshed once after all of them.
     */
    public void setOptions() {
        setOptions(options.ligandOptions, "Ligand");
        setOptions(options.proteinOptions, "MacroMolecule");
        setOptions(options.waterOptions, "Water");
        setOptions(options.ionOptions, "Ion");
        setOptions(options.colorOptions);
        setOptions(options.controlOptions);
        setOptions(options.surfaceOptions);
        setOptions(options.secondaryOptions);
        refresh();
    }

    /**
     * Values are sent as strings produced by concatenating with "".
     */
    private void setOptions(JMSpaceOptionsDialog.SurfaceOptions options) {
        if (options.probeRadiusChanged()) {
            graphicScene.processEvent("Surface.ProbeRadius", options.getProbeRadius() + "");
        }
        if (options.simplificationChanged()) {
            graphicScene.processEvent("Surface.Simplification", options.getSimplificationEnabled() + "");
        }
        if (options.autoResolutionChanged()) {
            graphicScene.processEvent("Surface.AutoResolution", options.getAutoResolutionEnabled() + "");
        }
        if (options.gridSizeChanged()) {
            graphicScene.processEvent("Surface.Resolution", options.getGridSize() + "");
        }
    }

    /**
     * Input bindings and the rotation angle are kept in this handler. Only the sphere setting is
     * forwarded to the scene.
     */
    private void setOptions(JMSpaceOptionsDialog.ControlOptions options) {
        if (options.rotationControlChanged()) {
            rotationModel.setRotationEvent(options.getRotationControl());
        }
        if (options.zoomControlChanged()) {
            zoomModel.setZoomEvent(options.getZoomControl());
        }
        if (options.popupControlChanged()) {
            popupTrigger = options.getPopupControl();
        }
        if (options.translationControlChanged()) {
            translationModel.setTranslationEvent(options.getTranslationControl());
        }
        if (options.invertZoomChanged()) {
            zoomModel.setInvertZoom(options.getInvertZoom());
        }
        if (options.drawSphereChanged()) {
            graphicScene.processEvent("DrawSphere", options.getDrawSphere() + "");
        }
        if (options.weakeningRotationChanged()) {
            setWeakeningRotation(options.getWeakeningRotation());
        }
        if (options.antialiasDisableChanged()) {
            setAntialiasDisable(options.getAntialiasDisable());
        }
        if (options.rotationAngleChanged()) {
            rotationAngle = options.getRotationAngle();
        }
    }

    float rotationAngle = 1f;

    private void setColors(String eventID, String eventValue) {
        if (!eventID.startsWith("Colors.")) return;
        // Strips "Colors." and then "CPK.", so "Colors.CPK.H" selects "H". Color.decode throws
        // NumberFormatException if the value is not a number.
        eventID = eventID.substring(7);
        if (eventID.startsWith("CPK.")) {
            eventID = eventID.substring(4);
            // Each color is held both as a byte array and as a float array, and both must be
            // updated together.
            if (eventID.equals("H")) {
                setColor(Colors.hColor, Color.decode(eventValue));
                setColor(Colors.hColorF, Color.decode(eventValue));
            }
            if (eventID.equals("C")) {
                setColor(Colors.cColor, Color.decode(eventValue));
                setColor(Colors.cColorF, Color.decode(eventValue));
            }
            if (eventID.equals("N")) {
                setColor(Colors.nColor, Color.decode(eventValue));
                setColor(Colors.nColorF, Color.decode(eventValue));
            }
            if (eventID.equals("O")) {
                setColor(Colors.oColor, Color.decode(eventValue));
                setColor(Colors.oColorF, Color.decode(eventValue));
            }
            if (eventID.equals("S")) {
                setColor(Colors.sColor, Color.decode(eventValue));
                setColor(Colors.sColorF, Color.decode(eventValue));
            }
            if (eventID.equals("P")) {
                setColor(Colors.pColor, Color.decode(eventValue));
                setColor(Colors.pColorF, Color.decode(eventValue));
            }
            if (eventID.equals("Unk")) {
                setColor(Colors.unknownAtom, Color.decode(eventValue));
                setColor(Colors.unknownAtomF, Color.decode(eventValue));
            }
            if (eventID.equals("Sel")) {
                setColor(Colors.selected, Color.decode(eventValue));
                setColor(Colors.selectedF, Color.decode(eventValue));
            }
        } else if (eventID.startsWith("Residue")) {
            if (eventValue.equals("Setor")) {
                Colors.setorColors = true;
            } else if (eventValue.equals("Default")) {
                Colors.setorColors = false;
            }
        } else if (eventID.equals("HelixColor")) {
            setColor(Colors.helixColor, Color.decode(eventValue));
            setColor(Colors.helixColorF, Color.decode(eventValue));
        } else if (eventID.equals("SheetColor")) {
            setColor(Colors.sheetColor, Color.decode(eventValue));
            setColor(Colors.sheetColorF, Color.decode(eventValue));
        } else if (eventID.equals("TurnColor")) {
            setColor(Colors.turnColor, Color.decode(eventValue));
            setColor(Colors.turnColorF, Color.decode(eventValue));
        } else if (eventID.equals("CoilColor")) {
            setColor(Colors.coilColor, Color.decode(eventValue));
            setColor(Colors.coilColorF, Color.decode(eventValue));
        } else {
            System.out.println("Unknown Color setting: " + eventID + ", " + eventValue);
        }
    }

    /**
     * Colors are sent as hex strings. The echoed "Colors.*" events are the ones setColors()
     * parses.
     */
    private void setOptions(JMSpaceOptionsDialog.ColorOptions options) {
        if (options.backgroundColorChanged()) {
            graphicScene.processEvent("Background.Color",
                    Colors.toHexString(Utils.toColor(options.getBackgroudColor())));
        }
        if (options.backgroundTransparencyChanged()) {
            graphicScene.processEvent("Background.Transparent", options.getBackgroudTransparency() + "");
        }
        if (options.smoothBackgroundChanged()) {
            graphicScene.processEvent("Background.Smooth", options.getSmoothBackgroud() + "");
        }
        if (options.ligandColorChanged()) {
            graphicScene.processEvent("Ligand.Color", Colors.toHexString(Utils.toColor(options.getLigandColor())));
        }
        if (options.proteinColorChanged()) {
            graphicScene.processEvent("MacroMolecule.Color",
                    Colors.toHexString(Utils.toColor(options.getProteinColor())));
        }
        if (options.waterColorChanged()) {
            graphicScene.processEvent("Water.Color", Colors.toHexString(Utils.toColor(options.getWaterColor())));
        }
        if (options.ionColorChanged()) {
            graphicScene.processEvent("Ion.Color", Colors.toHexString(Utils.toColor(options.getIonColor())));
        }
        if (options.surfaceColorChanged()) {
            graphicScene.processEvent("Surface.Color", Colors.toHexString(Utils.toColor(options.getSurfaceColor())));
        }
        // The six element colors always travel together. The unknown-atom and selection colors
        // have their own change flags.
        if (options.cpkChanged()) {
            graphicScene.processEvent("Colors.CPK.H", Colors.toHexString(Utils.toColor(options.getHColor())));
            graphicScene.processEvent("Colors.CPK.C", Colors.toHexString(Utils.toColor(options.getCColor())));
            graphicScene.processEvent("Colors.CPK.N", Colors.toHexString(Utils.toColor(options.getNColor())));
            graphicScene.processEvent("Colors.CPK.O", Colors.toHexString(Utils.toColor(options.getOColor())));
            graphicScene.processEvent("Colors.CPK.S", Colors.toHexString(Utils.toColor(options.getSColor())));
            graphicScene.processEvent("Colors.CPK.P", Colors.toHexString(Utils.toColor(options.getPColor())));
        }
        if (options.unknownColorChanged()) {
            graphicScene.processEvent("Colors.CPK.Unk", Colors.toHexString(Utils.toColor(options.getUnknownColor())));
        }
        if (options.selectedColorChanged()) {
            graphicScene.processEvent("Colors.CPK.Sel", Colors.toHexString(Utils.toColor(options.getSelectedColor())));
        }
        if (options.residueColorsChanged()) {
            if (!options.isDefaultResidueColors()) {
                graphicScene.processEvent("Colors.ResidueColor", "Setor");
            } else {
                graphicScene.processEvent("Colors.ResidueColor", "Default");
            }
        }
        if (options.helixColorChanged()) {
            graphicScene.processEvent("Colors.HelixColor", Colors.toHexString(Utils.toColor(options.getHelixColor())));
        }
        if (options.sheetColorChanged()) {
            graphicScene.processEvent("Colors.SheetColor", Colors.toHexString(Utils.toColor(options.getSheetColor())));
        }
        if (options.turnColorChanged()) {
            graphicScene.processEvent("Colors.TurnColor", Colors.toHexString(Utils.toColor(options.getTurnColor())));
        }
        if (options.coilColorChanged()) {
            graphicScene.processEvent("Colors.CoilColor", Colors.toHexString(Utils.toColor(options.getCoilColor())));
        }
    }

    private void setColor(byte[] oldColor, Color newColor) {
        // Halving maps each 0..255 channel into 0..127, so the value fits a signed byte without
        // turning negative. For example, red 255 is stored as 127 and 200 as 100.
        oldColor[0] = (byte)(newColor.getRed() / 2);
        oldColor[1] = (byte)(newColor.getGreen() / 2);
        oldColor[2] = (byte)(newColor.getBlue() / 2);
    }

    private void setColor(float[] oldColor, Color newColor) {
        float[] newColorF = Utils.fromColor(newColor);
        oldColor[0] = newColorF[0];
        oldColor[1] = newColorF[1];
        oldColor[2] = newColorF[2];
    }

    /**
     * mv prefixes every event ID, e.g. "Ligand.BallRadius".
     */
    private void setOptions(JMSpaceOptionsDialog.MoleculeOptions options, String mv) {
        if (options.ballRadiusChanged()) {
            graphicScene.processEvent(mv + ".BallRadius", options.getBallRadius() + "");
        }
        if (options.bondRadiusChanged()) {
            graphicScene.processEvent(mv + ".BondRadius", options.getBondRadius() + "");
        }
        if (options.stickRadiusChanged()) {
            graphicScene.processEvent(mv + ".StickRadius", options.getStickRadius() + "");
        }
        if (options.lineWidthChanged()) {
            graphicScene.processEvent(mv + ".LineWidth", options.getLineWidth() + "");
        }
        if (options.bondDistanceChanged()) {
            graphicScene.processEvent(mv + ".BondDistance", options.getBondDistance() + "");
        }
        if (options.bondWidthChanged()) {
            graphicScene.processEvent(mv + ".BondWidth", options.getBondWidth() + "");
        }
        if (options.smoothSticksChanged()) {
            graphicScene.processEvent(mv + ".SmoothStickStyle", options.getSmoothSticks() + "");
        }
        if (options.scaledBallsChanged()) {
            graphicScene.processEvent(mv + ".ScaledBalls", options.getScaledBalls() + "");
        }
        if (options.displayBondOrderChanged()) {
            graphicScene.processEvent(mv + ".DisplayBondOrder", options.getDisplayBondOrder() + "");
        }
        if (options.bondFacingChanged()) {
            graphicScene.processEvent(mv + ".BondFacing", options.getBondFacing() + "");
        }
    }

    private void setOptions(JMSpaceOptionsDialog.SecondaryStructureOptions options) {
        if (options.helixWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixWidth", options.getHelixWidth() + "");
        }
        if (options.helixDepthChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixDepth", options.getHelixDepth() + "");
        }
        if (options.helixShiftChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixShift", options.getHelixShift() + "");
        }
        if (options.helixArrowWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixArrowWidth", options.getHelixArrowWidth() + "");
        }
        if (options.helixArrowChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixArrow", options.getHelixArrow() + "");
        }
        if (options.sheetWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetWidth", options.getSheetWidth() + "");
        }
        if (options.sheetDepthChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetDepth", options.getSheetDepth() + "");
        }
        if (options.sheetArrowChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetArrow", options.getSheetArrow() + "");
        }
        if (options.sheetArrowWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetArrowWidth", options.getSheetArrowWidth() + "");
        }
        if (options.coilWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.CoilWidth", options.getCoilWidth() + "");
        }
        if (options.coilDepthChanged()) {
            graphicScene.processEvent("SecondaryStructure.CoilDepth", options.getCoilDepth() + "");
        }
        if (options.coilUniformChanged()) {
            graphicScene.processEvent("SecondaryStructure.CoilUniform", options.getCoilUniform() + "");
        }
        if (options.threadsChanged()) {
            graphicScene.processEvent("SecondaryStructure.Threads", options.getThreads() + "");
        }
    }

    /**
     * Holds a value handed over from one thread; get() blocks until set() was called.
     */
    public class ReturnObject {
        private Object object = null;
        private boolean available = false;

        /**
         * available is set under the same lock as object, so a waiting get() never sees the flag
         * without the value. Calling set() again replaces the value.
         */
        public synchronized void set(Object o) {
            available = true;
            object = o;
            notifyAll();
        }

        public synchronized Object get() {
            // The loop guards against spurious wakeups. An interrupt is swallowed, so get() keeps
            // waiting until set() has run.
            while (!available) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            return object;
        }
    }

    public class MyThread extends Thread {
        public ReturnObject returnObject = new ReturnObject();
        public Object object = null;

        public MyThread() {
            super("MarvinSpace thread");
        }

        public Object getResult() {
            return returnObject.get();
        }

        /**
         * The refresh is posted to the Swing event thread. The GL check happens when the task
         * runs, not when it is posted.
         */
        protected void refreshLater() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (graphicScene.isGLInitialized()) {
                        graphicScene.refresh();
                    }
                }
            });
        }
    }

    public class MSpaceLogHandler {

        private InputStream logIs = null;
        private JFileChooser logCreator;
        private JFileChooser logChooser = null;
        BufferedWriter out = null;
        BufferedReader in = null;
        int wait = 0;
        private Thread logProcessorThread = null;

        private boolean processTerminateRequired = false;
        private boolean processRepeatedly = false;
        private boolean verbose = false;
        private boolean recordMouseEvents = true;
        private boolean haltOnError = true;

        MSpaceLogHandler() {
        }

        public void setRepeatEnabled(boolean b) {
            processRepeatedly = b;
        }

        public void setHaltOnError(boolean b) {
            haltOnError = b;
        }

        @Override
        protected void finalize() throws Throwable {
            if (out != null) out.close();
        }

        public void setLogInputStream(InputStream is) {
            logIs = is;
        }

        /**
         * Lets the user choose a log file and processes it.
         */
        public void processLog() throws Exception {
            int returnVal;
            if (logChooser == null) logChooser = new JFileChooser();
            returnVal = logChooser.showOpenDialog(graphicScene);
            // A cancelled dialog or a missing selection leaves nothing processed.
            if (returnVal == JFileChooser.APPROVE_OPTION && logChooser.getSelectedFile() != null) {
                processLog(logChooser.getSelectedFile());
            }
        }

        public void processLog(File f) throws Exception {
            System.out.println("processing " + f.getPath());
            // The stream is closed by the worker only after a normal finish.
            processLog(new FileInputStream(f));
        }

        /**
         * Reading runs on a separate thread, so this returns right after starting it. Exceptions
         * thrown while reading do not reach the caller.
         */
        public void processLog(InputStream is) throws Exception {
            logIs = is;
            logProcessorThread = new MyThread() {
                @Override
                public void run() {
                    try {
                        if (verbose) System.out.println("Started at " + Calendar.getInstance().getTime());
                        in = new BufferedReader(new InputStreamReader(logIs));
                        String line;
                        // Read-ahead limit for both marks below. BufferedReader only guarantees a
                        // reset while no more than this many characters have been read since the
                        // mark.
                        int length = 4096;

                        line = in.readLine();
                        if (line == null) return;
                        // The first line must match exactly, or nothing is processed.
                        if (!line.equals("MarvinSpace Log File")) {
                            System.out.println("Unrecognized log file");
                            return;
                        }

                        // The second header line is skipped without being checked.
                        in.readLine();

                        // remember where the events start so that repeated processing can rewind
                        in.mark(length);
                        line = in.readLine();
                        // The load line is optional and must be the first event. substring(5)
                        // drops "load " from, e.g., "load x.pdb". The mark moves past it so that
                        // repeated passes do not load the file again.
                        if (line != null && line.startsWith("load")) {
                            processLoadEvent(line.substring(5));
                            in.mark(length);
                        } else in.reset();

                        if (processRepeatedly) {
                            while (!processTerminateRequired) {
                                process(in);
                                // Between passes, everything except the molecules is removed and
                                // settings and view are restored, so each pass starts from the
                                // same state.
                                if (!processTerminateRequired) {
                                    in.reset();
                                    deleteAllButMolecules();
                                    graphicScene.resetSettings();
                                    graphicScene.resetView();
                                    graphicScene.showAllComponents();
                                }
                            }
                        } else {
                            process(in);
                            refreshLater();
                        }
                        // This flag is cleared only when processing finishes normally. Early
                        // returns and errors leave it unchanged, and the stream is not closed on
                        // those paths.
                        logProcessing = false;
                        in.close();
                    } catch (Exception e) {
                        // With haltOnError off, a failure only prints the trace and ends this
                        // thread without notifying the user.
                        if (!haltOnError) {
                            e.printStackTrace();
                            return;
                        }
                        handleMyErrors(e, "An error has occured during log processing. \nLog processing has been stopped.");
                    } catch (OutOfMemoryError ome) {
                        if (!haltOnError) {
                            ome.printStackTrace();
                            return;
                        }
                        handleMyErrors("Out of memory. Restarting application may be necessary.",
                                "Animation has been finished", 2);
                        System.out.println("Stopped at " + Calendar.getInstance().getTime());
                    }
                }
            };

            logProcessorThread.start();
        }

        private void process(BufferedReader in) throws Exception {

            String line;
            StringTokenizer st;
            String eventID;
            String eventValue;
            String range;
            int cellIndex;
            int compIndex;

            while ((line = in.readLine()) != null) {
                // Termination is checked once per line, so a stop request takes effect before the
                // next event.
                if (processTerminateRequired)
                    return;
                // A negative wait skips the per-line refresh. Zero refreshes without pausing. A
                // positive value also pauses that many milliseconds.
                if (wait >= 0) {
                    MSpaceEventHandler.this.refresh();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
                // Lines starting with "--" are passed on without the prefix.
                if (line.startsWith("--")) {
                    processOtherEvent(line.substring(2));
                    continue;
                }
                st = new StringTokenizer(line);
                eventID = null;
                eventValue = null;
                if (st.hasMoreTokens()) {
                    eventID = st.nextToken();
                    // Mouse events carry their own token layout and are parsed separately.
                    // mouseWheelMoved is excluded and goes through the generic "ID value" path.
                    if (eventID.startsWith("mouse") && !eventID.equals("mouseWheelMoved")) {
                        processMouseEvent(eventID, st);
                        continue;
                    }
                }
                if (st.hasMoreTokens()) {
                    eventValue = st.nextToken();
                }
                // Empty lines and lines with a single token fall through and are ignored.
                if (eventID != null && eventValue != null) {
                    if (!st.hasMoreTokens()) {
                        MSpaceEventHandler.this.process(eventID, eventValue);
                        continue;
                    }

                    range = st.nextToken();
                    // Format "ID value Component cell comp" applies the event to one component. A
                    // missing or non-numeric index throws, which ends processing through the
                    // handler in run().
                    if (range.equals("Component")) {
                        cellIndex = Integer.parseInt(st.nextToken());
                        compIndex = Integer.parseInt(st.nextToken());
                        MSpaceEventHandler.this.process(eventID, eventValue, cellIndex, compIndex);
                        continue;
                    }
                    // Any other extra tokens become part of the value, joined with single spaces.
                    // For example, "A.B x y z" is processed with value "x y z".
                    eventValue = eventValue + " " + range;
                    while (st.hasMoreTokens()) eventValue = eventValue + " " + st.nextToken();
                    MSpaceEventHandler.this.process(eventID, eventValue);
                }
            }
        }
    }
}
