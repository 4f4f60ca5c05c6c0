package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.common.swing.io.input.FileLoader;
import beldetia.common.swing.io.input.handler.OpenInputHandler;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.modules.ChangeSelection;
import beldetia.marvin.sketch.swing.modules.GUIConfigurationDialog;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.MoleculeSM;
import beldetia.marvin.sketch.tool.NoStructureSM;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.tool.StructureScaleSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.dialog.view.StartupConfigurationView;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMoleculeGraphIface;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements AdjustmentListener, ComponentListener, WindowListener, ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {

    private DockPane dockPane = null;

    private transient KeyboardInput keyboardInput;

    private boolean hasmenubar = true;
    private MolPainter mpainter = null;

    
    private PeriodicSystemDialog periodicSystemDialog;

    
    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    
    private List<String> disabledGroupTypes;

    /**
     * Common GUI components.
     */
    private SketchGUIModule guiModule;

    /**
     * Memory to store the last selection tool.
     */
    private EditorTool lastSelectSM;

    /**
     * Current active tool.
     */
    private EditorTool currentTool;

    private AloeDockHandler dockHandler;

    private boolean closeEnabled = true;
    private boolean transferButtonVisible;
    private boolean isValenceCheckEnabledParameter = true;
    
    private boolean pseudoEnabled = true;
	private Map<Integer, Molecule> moleculeMap;

    private void showConfigurationDialog(boolean customize) {
        beginHourglass();
        try {
            GUIConfigurationDialog guiConfDialog = new GUIConfigurationDialog(getGUIModule(), this);
            // The dock change listener is detached while the dialog runs. It is reattached in
            // finally, also after a SecurityException, so the panel is not notified of dock
            // changes made inside the dialog.
            if (isPersonalizationEnabled()) {
                getDockHandler().removeChangeListener(this);
            }
            boolean okPressed = false;
            if (customize) {
                okPressed = guiConfDialog.showCustomizeDialog();
            } else {
                // The plain configuration dialog gives no cancel result, so its changes are always
                // saved.
                guiConfDialog.showGUIConfigurationDialog();
                okPressed = true;
            }
            if (okPressed) {
                markMenuDirty();
                savePersonalisation();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            if (isPersonalizationEnabled()) {
                getDockHandler().addChangeListener(this);
            }
            endHourglass();
        }
    }

    public void showGUIConfigurationDialog() {
        showConfigurationDialog(false);
    }

    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    /**
     * Sets whether the JFrame can close.
     *
     * @param b the property value.
     */
    public void setCloseEnabled(boolean b) {
        boolean oldValue = closeEnabled;
        closeEnabled = b;
        firePropertyChange("closeEnabled", oldValue, b);
    }

    public boolean isTransferButtonVisible() {
        return transferButtonVisible;
    }

    public void setTransferButtonVisible(boolean b) {
        boolean oldValue = isTransferButtonVisible();
        transferButtonVisible = b;
        firePropertyChange("transferButtonVisible", oldValue, isTransferButtonVisible());
    }

    @Override
    public boolean isValenceCheckEnabled() {
        return isValenceCheckEnabledParameter;
    }
   
    /**
     * @see beldetia.marvin.sketch.swing.CommandExcecutor#updateBounds()  
     */
    @Override
    public void updateBounds() {        
        mpainter.setBoundsFor(getEditor().getMol(), false);
    }

    public void setAutoCheckStructure(boolean b) {
        userSettings.setAutoCheckStructure(b);
    }

    public boolean isAutoCheckStructure() {
        return userSettings.isAutoCheckStructure();
    }

    private synchronized AloeDockHandler getDockHandler() {
        // Created on first use; synchronized so concurrent callers share one handler.
        if (dockHandler == null) {
            dockHandler = new AloeDockHandler(null, dockPane, guiModule, hasmenubar);
        }
        return dockHandler;
    }

    /**
     * Checks if a root fragment with R-groups is present in the current
     * structure, and if so, zooms to it. Does nothing otherwise.
     */
    public void zoomToScaffold() {
        MoleculeGraph mg = getEditor().getDocument().getMainMoleculeGraph();
        // Only a molecule with at least one R-group has a root fragment to zoom to.
        if (!(mg instanceof RgMoleculeGraphIface) || ((RgMoleculeGraphIface)mg).getRgroupCount() <= 0) {
            return;
        }
        mg = ((RgMoleculeGraphIface)mg).getRootG();
        // History is off during the fit and then restored to its previous state, so the zoom is
        // historized once below.
        boolean histEnabled = getEditor().setHistorizeEnabled(false);
        fitFragment(false, new MoleculeGraph[] { mg }, 0);
        getEditor().setHistorizeEnabled(histEnabled);
        getEditor().historizeAfterZoom(false, new MoleculeGraph[] { mg });
        setScrollbars(false, true);
    }

    public int getHScrollBarPos() {
        return this.hscrollbar.getValue();
    }

    public int getVScrollBarPos() {
        return this.vscrollbar.getValue();
    }


    public List<String> getDisabledGroupTypes() {
        // Returns a read-only view of the stored list, so later changes to the list passed to
        // setDisabledGroupTypes show through. With none set, a new empty list is returned.
        if (this.disabledGroupTypes != null) {
            return Collections.unmodifiableList(this.disabledGroupTypes);
        }
        return new ArrayList<String>();
    }

    /**
     * The list is stored as given, not copied.
     */
    public void setDisabledGroupTypes(List<String> disabledGroupTypes) {
        this.disabledGroupTypes = disabledGroupTypes;
    }

    public boolean isPseudoEnabled() {
        return pseudoEnabled;
    }

    @Override
    public void setLonePairsVisible(boolean v) {
        super.setLonePairsVisible(v);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }

    @Override
    public void doSetLonePairsAutoCalc(boolean s) {
        super.doSetLonePairsAutoCalc(s);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }

    @Override
    public void setLonePairsAutoCalc(boolean v) {
        super.setLonePairsAutoCalc(v);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }

    /**
     * Updates the electron containers of the document to the current lone pair
     * settings and repaints the canvas.
     */
    void lonePairVisibilityOrCalcChanged() {
        // Lone pair electron containers are rebuilt from the painter's current auto-calc and
        // visibility settings.
        MDocument.fixElectronContainers(getEditor().getDocument(),
                getEditor().getPainter().getCommon().areLonePairsAutoCalc(),
                getEditor().getPainter().getCommon().areLonePairsVisible());
        getCanvas().repaint();
    }

    /**
     * This is called by the loader class to set the properties to the panel.
     * @param guiProperties the GUI properties to set
     */
    @Override
    public void setLoadedGUIProperties(MPropertyContainer guiProperties) {
        // Loaded GUI properties are applied only when global GUI properties are being saved.
        if (getSaveGlobalGUIProperties()) {
            setGlobalGUIProperties(guiProperties);
        }
    }

    /**
     * Opens a file from disk.
     * @param file file to open
     * @param opts the options to be used
     */
    @Override
    protected void fileOpen(File file, String opts) {
        // Load failures are reported through the error display and not rethrown.
        try {
            FileLoader.openFile(this, file, new OpenInputHandler(), this, opts, getClean2dOpts());
        } catch (Exception e) {
            getErrorDisplay().error(e);
        }
    }

    @Override
    public void savePerformed(File f) {
        super.savePerformed(f);
        // After a save the document counts as unedited and as saved before exit.
        isSavedBeforeExit = true;
        getEditor().resetDocumentEdited();
        updateStatusBarConditionally();
    }

    /**
     * Shows GUI startup setting dialog.
     */
    public void showStartupSelector() {

        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), true);
        dialog.setTitle("Choose a preferred skin to MarvinSketch");
        StartupConfigurationView startupView = new StartupConfigurationView(new ConfigurationModel(getGUIModule(), null));
        dialog.getContentPane().add(startupView.getComponent());
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // The dialog is modal, so this blocks until it closes. The selector is shown again next
        // time unless "never again" was ticked.
        dialog.setVisible(true);

        userSettings.setStartupSelectorShown(!startupView.isNeverAgain());
    }

    public boolean isExperimentalFeaturesAreAllowed() {
        return userSettings.isExperimentalFeaturesAreAllowed();
    }

    /**
     * no structure
     */
    public void doAddNoStuctureLabel() {
        setTool(new NoStructureSM(getEditor(), this));
    }

    public void setSketchMode(EditorTool sketchMode, boolean centralize, boolean resize, boolean nomore, boolean release) {
        EditorTool oldSketchMode = currentTool;
        EditorTool so = sketchMode;
        synchronized (getMolPanelLock()) {
            // Only selector tools are remembered, so the fallback below always restores a
            // selector.
            if (so.isSelector()) {
                this.lastSelectSM = so;
            }
            Molecule sketchMolecule = so.getMol();
            applySettings(sketchMolecule);
            MDocument sketchDoc = sketchMolecule != null ? sketchMolecule.getDocument() : null;
            transformSketchMolecule(sketchMolecule, sketchDoc, centralize, resize);
            MolAtom a = sketchMolecule != null && MoleculeDrawingUtil.isAtom(sketchMolecule) ? sketchMolecule.getAtom(0) : null;
            // A single non-query atom from a simple document is drawn with a new AtomSM for that
            // atom instead of the given tool.
            if (a != null && !a.isQuery() && (sketchDoc == null || sketchDoc.isSimpleMolecule())) {
                so = new AtomSM(getEditor(), this, a);
            }
            // && binds tighter than ||. A bond piece qualifies on its own, an atom piece only if
            // it is neither a query nor an S-group. Either way the piece must have no document or
            // a simple-molecule one.
            if (sketchMolecule != null && (MoleculeDrawingUtil.isBond(sketchMolecule) || MoleculeDrawingUtil.isAtom(sketchMolecule)  
            		&& !sketchMolecule.getAtom(0).isQuery() && !MoleculeDrawingUtil.isSgroup(sketchMolecule))  
                    && (sketchDoc==null || sketchDoc.isSimpleMolecule())) {             	
            	pressButton(so, nomore);
            	                        
                // With a selection of more than one atom, pressing an atom or bond button falls
                // back to the last selection tool. An atom with atomic number 0 keeps the pressed
                // tool.
                if (lastSelectSM!=null && getEditor().hasSelection() && getEditor().getSelectionDoc().getMainMoleculeGraph().getAtomCount()>1 
                		&& (!MoleculeDrawingUtil.isAtom(sketchMolecule) || sketchMolecule.getAtom(0).getAtno()!=0)) {
                	setTool(lastSelectSM);	      
                }                                	
            } else {
                setTool(so);
                // The periodic table dialog's buttons are released only when asked to and not in
                // multi-use mode.
                if (release && !nomore && periodicSystemDialog != null) {
                    periodicSystemDialog.releaseAll();
                }
            }
            // The event carries the tool actually chosen, which may be the AtomSM created above
            // rather than the argument.
            firePropertyChange("sketchMode", oldSketchMode, so);
        }
    }

    private void setSketchMode(String s) {
        Mode mode = Mode.forName(s);
        if (mode == null) {
            return;
        }
        // Modes other than atom and bond are delegated to their GUI action; an action ID with no
        // action does nothing.
        if (mode != Mode.ATOM && mode != Mode.BOND) {
            Action action = getGUIModule().getActions().getAction(mode.getActionID());
            if (action != null) {
                action.actionPerformed(null);
            }
            return;
        }
        int flag = Mode.getFlag(s);
        // A flag of -1 is rejected without changing the tool.
        if (flag == -1) {
            return;
        }
        EditorTool sm = null;
        if (mode == Mode.ATOM) {
            // The flag is used as an atomic number and is accepted only from 1 to the element
            // count of the periodic system.
            if (flag < 1 || flag > PeriodicSystem.getElementCount()) {
                return;
            }
            sm = new AtomSM(getEditor(), this, new MolAtom(flag));
        } else if (mode == Mode.BOND) {
            sm = new BondSM(getEditor(), this, BondSM.createBond(flag));
        } else {
            return;
        }
        setSketchMode(sm, false, false, false, true);
    }

    /**
     * Applies centralize and resize to the sketch molecule.
     *
     * @param sketchMolecule a sketch molecule
     * @param sketchDoc corresponding sketch molecule's document
     * @param centralize whether centralizing is needed
     * @param resize whether resizing is needed
     */
    private static void transformSketchMolecule(Molecule sketchMolecule, MDocument sketchDoc, boolean centralize, boolean resize) {
        if (sketchMolecule == null) {
            return;
        }
        // The transform stays the identity unless centralize adds a translation.
        CTransform3D transformation = new CTransform3D();
        transformation.setIdentity();
        if (centralize) {
            // The centre comes from the document when there is one, so every molecule in it moves
            // together.
            DPoint3 center = sketchDoc != null ? sketchDoc.calcCenter() : sketchMolecule.calcCenter();
            sketchMolecule.setLocation(center);
            transformation.setTranslation(center.x, center.y, center.z);
        }

        if (resize) {
            double l = sketchMolecule.bondlength();
            if (l > 5e-05) {
                transformation.setScale(1.0);
            }
        }
        if (sketchDoc != null) {
            sketchDoc.transform(transformation);
        } else {
            sketchMolecule.transform(transformation);
        }
    }

    /**
     * Reset the canvas by setting the scrollbar positions and repainting the
     * graphic panel.
     */
    public void resetCanvas() {
        getEditor().fullReset();
        resetCurrentTool();
        keyboardInput.clear();
        setScrollbars(true);
        updateControls();
        requestFocus();
        getCanvas().repaint();
    }

    /**
     * Return structure as an image. The size of the image will be determined by
     * the zoom value.
     * @param scale the scaling used
     * @return the resulting image
     */
    public Image getImage(double scale) {
        Image img;
        synchronized (getMolPanelLock()) {
            // Example: a requested scale of 20 on a painter at scale 10 gives relscale 2, so a 100
            // x 50 bounding box yields a 200 x 100 image.
            double relscale = scale / getEditor().getPainter().getScale();
            Point2D oldcorner = getEditor().getPainter().getCorner();

            // The corner is zeroed so the bounding rectangle is measured without the current
            // offset. It is restored after painting even when no image could be created.
            getEditor().getPainter().setCorner(new Point2D.Double(0.0, 0.0));

            Rectangle rect = getEditor().calcMolBoundingRectangle().getBounds();
            double w = rect.width * relscale;
            double h = rect.height * relscale;

            Dimension imgsize = new Dimension((int) Math.round(w), (int) Math.round(h));
            int rgba = getMolbg().getRGB();
            Image[] imgs = SaveImageTool.createBackgroundImages(this, imgsize, rgba, 1);
            img = imgs[0];
            if (img != null) {
                Graphics2D g = (Graphics2D) img.getGraphics();
                // The painter gets a clip equal to the image when the graphics context has none.
                if (g.getClip() == null) {
                    g.setClip(0, 0, imgsize.width, imgsize.height);
                }
                // Shifting by the scaled rectangle origin puts the structure's top-left corner at
                // the image origin.
                g.translate((int) Math.round(-relscale * rect.x), (int) Math.round(-relscale * rect.y));
                getCanvas().paintGraphics(g, imgsize, true, relscale);
            }
            getEditor().getPainter().setCorner(oldcorner);
        }
        return img;
    }

    /**
     * Return structure as an image. The ratio between height and width of the
     * structure will be maintained. The calculated image size will be less or
     * equals to the given image size.
     * @param imgsize The Dimension to be used for the image
     * @return the image
     */
    public Image getImage(Dimension imgsize) {
        Image img;
        synchronized (getMolPanelLock()) {
            Point2D oldcorner = getEditor().getPainter().getCorner();

            getEditor().getPainter().setCorner(new Point2D.Double(0.0, 0.0));

            double relscale;
            Rectangle rect = getEditor().calcMolBoundingRectangle().getBounds();
            double mx = (double) imgsize.width / rect.width;
            double my = (double) imgsize.height / rect.height;
            // The smaller ratio makes both sides fit. The other axis is centred by moving the
            // rectangle by half the spare pixels converted back to unscaled units. Example: a 200
            // x 200 image and a 100 x 50 box give mx 2 and my 4, so relscale is 2, the drawn
            // height is 100 and rect.y moves up by 25, leaving 50 pixels above and below.
            if (mx < my) {
                relscale = mx;
                int h = (int) Math.round(mx * rect.height);
                rect.y -= (int) Math.round((imgsize.height - h) / (2 * relscale));
            } else {
                relscale = my;
                int w = (int) Math.round(my * rect.width);
                rect.x -= (int) Math.round((imgsize.width - w) / (2 * relscale));
            }
            int rgba = getMolbg().getRGB();
            Image[] imgs = SaveImageTool.createBackgroundImages(this, imgsize, rgba, 1);
            img = imgs[0];
            if (img != null) {
                Graphics2D g = (Graphics2D) img.getGraphics();
                g.translate((int) Math.round(-relscale * rect.x), (int) Math.round(-relscale * rect.y));
                getCanvas().paintGraphics(g, imgsize, true, relscale);
            }
            getEditor().getPainter().setCorner(oldcorner);
        }
        return img;
    }

    @Override
    public void setTool(EditorTool tool, boolean changeSel, boolean modChanged) {
        EditorTool prev = currentTool;
        boolean changed = false;

        Molecule originalMol = tool != null ? tool.getMol() : new Molecule();
        MolEditor e = getEditor();

        e.clearCurrentFragment();
        getEditor().setAtomBranchPiece(null);
        getEditor().clearShowMolecule();
        // The outgoing tool is released only when a different, non-null tool replaces it.
        if (tool != null && currentTool != null && currentTool != tool) {
            currentTool.release();
        }

        // Tools carrying a non-empty piece, and every MoleculeSM even with an empty piece, go
        // through the overwrite check. A null tool gets an empty Molecule here, so it always takes
        // the else branch and only clears the current tool.
        if (originalMol != null && !originalMol.isEmpty() || tool instanceof MoleculeSM) {
            // When the pointed object can take the new piece, it is overwritten in place and the
            // current tool stays active.
            if (canHandleObjectOverwriteChange(originalMol, modChanged)) {
                changed |= overwritePointedObject(originalMol);
            } else {
                if (currentTool != null) {
                    currentTool.deactivate(this);
                }
                currentTool = tool;

                if (currentTool != null) {
                    currentTool.activate(this, getEditor().getContext());
                }

                getCanvas().setTool(currentTool);
                getEditor().setTool(currentTool);

                //protect the original molecule from changes
                Molecule clonedMol = MoleculeRelatedUtilities.cloneMol(originalMol);
                getEditor().setPiece0(clonedMol, originalMol);

                MDocument mdoc = originalMol != null ? originalMol.getDocument() : null;
                if ((mdoc == null || mdoc.isSimpleMolecule())
                        && (MoleculeDrawingUtil.isAtom(clonedMol) || MoleculeDrawingUtil.isBond(clonedMol))) {
                    // A bond piece is laid out horizontally from its location with a length of
                    // 1.54. Its query string or its flags are kept on the editor for the next bond
                    // drawn, and a plain bond clears the stored query string.
                    if (MoleculeDrawingUtil.isBond(clonedMol)) {
                        MolAtom a1 = clonedMol.getAtom(0);
                        MolAtom a2 = clonedMol.getAtom(1);
                        DPoint3 p = clonedMol.getLocation();
                        a1.setXY(p.x, p.y);
                        a2.setXY(p.x + 1.54, p.y);
                        int f = clonedMol.getBond(0).getFlags();

                        if (clonedMol.getBond(0) instanceof QueryBond) {
                            getEditor().lastQueryBondString = clonedMol.getBond(0).getQuerystr();
                        } else {
                            getEditor().lastQueryBondString = null;
                            getEditor().lastBondFlags = f;
                        }
                    }
                    if (changeSel && getEditor().hasSelection()) {
                        changed = new ChangeSelection(getEditor()).changeSelection(clonedMol);
                    }
                }
            }
        } else {
            if (currentTool != null) {
                currentTool.deactivate(this);
            }
            currentTool = tool;
            if (currentTool != null) {
                currentTool.activate(this, getEditor().getContext());
            }
            getCanvas().setTool(currentTool);
            getEditor().setTool(currentTool);
            getEditor().setPiece0(null, null);

            int dispopts = getEditor().getPainter().getCommon().getDispopts();
            if ((dispopts & 0x38) == 0 && tool != null) {
                if (tool.isRubber()) {
                    // The rubber deletes the selection when asked to change it. It also deletes
                    // whenever the selection document holds any NoStructure, even without
                    // changeSel.
                    if (changeSel && getEditor().hasSelection()
                            || !(NoStructure.getAllFromDocument(getEditor().getSelectionDoc()).isEmpty())) {
                        CallableSketchCommand cmd = new DeleteSelectionCommand(getMolPanelLock());
                        execute(cmd);
                        changed = true;
                    }
                } else if (!tool.isSelector()) {
                    getEditor().unselect();
                }
            }
            // Highlights and focus are cleared only when no command changed the document.
            if (!changed) {
                getEditor().getDocument().unhighlightAll();
                getEditor().setFocus(null);
            }
        }
        if (!(tool instanceof StructureScaleSM)) {
            getEditor().initAtNewPos();
        }
        // A change made while switching tools is recorded as one history entry.
        if (changed) {
            getEditor().historize(false);
            if (currentTool != null) {
                currentTool.setNotifiy();
            }
        }
        boolean warn = tool instanceof RubberSM;
        getEditor().getPainter().setPaintWaring(warn);
        this.resetMoveMode();
        // Switching to a different tool resets the tool and editor state; setting the same tool
        // again keeps that state.
        if (currentTool != prev) {
            this.resetCurrentTool();
            getEditor().resetEditor();
        }
        repaint();
        if (changed) {
            getEditor().invokeSelectionChangedEvent();
        }
        updateControls();
        setScrollbars();
        fireChangeEvent(new SketchChangeEvent(this, 5));
    }
    
    /**
     * @see beldetia.marvin.common.swing.MolPanel#setMoleculeFromFile(File, Molecule)
     */
    @Override
    public void setMoleculeFromFile(File file, Molecule molecule) {
    	setFile(file);
    	setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
    	ReactionEditUtils.initOldDocuments(molecule.getDocument(), userSettings.isAutomaticReactionEnabled());
    	molecule = ReactionEditUtils.fixReaction(molecule, userSettings.isAutomaticReactionEnabled());
        setMol(molecule);
        // A single-molecule load discards any map kept from a multi-molecule load.
        setMoleculeMap(null);
        // The edited flag is reset last so that loading itself does not count as a change.
        getEditor().resetDocumentEdited();
    }

    /**
     * 
     * @param file
     * @param moleculeMap
     * @param notSelected to append to the selection or not
     */
    @Override
	public void setMoleculesFromFile(File file, Map<Integer, Molecule> moleculeMap, boolean notSelected) {
    	setFile(file);
    	setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
    	// A single molecule opened without appending to a selection is treated as a plain open, so
    	// no molecule map is kept.
    	if (notSelected && moleculeMap.size() == 1) {
    		setMoleculeMap(null);
    	} else {
    		setMoleculeMap(moleculeMap);
    	}
    	// The map must hold at least one molecule to fuse.
    	Molecule fusedMolecules = fuseMolecules(cleanMoleculesToSet(moleculeMap.values()).iterator());
		// The fused molecule gets a document if it has none, because the reaction handling below
		// works on its document.
		if (fusedMolecules.getDocument() == null){
			new MDocument(fusedMolecules);
		}
		ReactionEditUtils.initOldDocuments(fusedMolecules.getDocument(), userSettings.isAutomaticReactionEnabled());
		fusedMolecules = ReactionEditUtils.fixReaction(fusedMolecules, userSettings.isAutomaticReactionEnabled());
    	setMol(fusedMolecules);
    	
    	getEditor().resetDocumentEdited();
	}
    
    private void setMoleculeMap(Map<Integer, Molecule> moleculeMap) {
		this.moleculeMap = moleculeMap;
	}
    
    private Map<Integer, Molecule> getMoleculeMap() {
		return moleculeMap;
	}

    /**
     * Appends the passed molecule to the current structure.
     */
    @Override
    public void appendMolecule(Molecule molecule) {
    	// appendMolecules inserts into the list it is given, so this list must accept additions.
    	List<Molecule> mols = new LinkedList<Molecule>();
    	mols.add(molecule);
    	appendMolecules(mols);
    }
    
    @Override
	public void appendMolecules(List<Molecule> molecules) {
    	// The current molecule is inserted first, so it receives the appended ones in
    	// fuseMolecules. This inserts into the caller's list, which must therefore be modifiable.
    	molecules.add(0, getMol());
		// Emptiness is read before setMol, so appending onto an empty canvas does not leave the
		// document marked as edited.
		boolean isEmptyCanvas = getEditor().isEmpty();
		Molecule mol = fuseMolecules(cleanMoleculesToSet(molecules).iterator());		
		setMol(mol);
		if (isEmptyCanvas) {
			getEditor().resetDocumentEdited();
		}
	}
    
    private List<Molecule> cleanMoleculesToSet(Collection<Molecule> molecules) {
		Molecule[] mols = molecules.toArray(new Molecule[0]);
		// Arranging runs only for two or more molecules. The result is a fixed-size list backed by
		// the array.
		if (mols.length > 1) {
			CleanUtil.arrangeMolecules(mols, 2, -1);
		}
		return Arrays.asList(mols);
	}
    
    
    /**
     * fuses all the molecules from the given iterator into one molecule
     * @param mi molecule iterator
     * @return fused molecule
     */
    public Molecule fuseMolecules(Iterator<Molecule> mi) {
        // The first molecule is modified in place and returned, and each fused molecule's document
        // sets are merged into its document. The iterator must yield at least one element, or
        // next() throws NoSuchElementException.
        Molecule mol = mi.next();
        while (mi.hasNext()) {
        	Molecule nextMolecule = mi.next();
        	mol.fuse(nextMolecule, false);
        	MDocumentUtil.fuseSets(mol.getDocument(), nextMolecule.getDocument());
        }
        return mol;
    }
}
