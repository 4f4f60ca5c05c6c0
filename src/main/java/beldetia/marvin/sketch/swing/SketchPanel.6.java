package beldetia.marvin.sketch.swing;
import beldetia.common.util.ColorParser;
import beldetia.marvin.applet.javascript.JavaScriptEvaluator;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.analysis.UpdateAnalysisBoxCommand;
import beldetia.marvin.sketch.tool.AbstractSelectSM;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.StructureScaleSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.ValenceUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements AdjustmentListener,
        ComponentListener, WindowListener, ChangeListener, ToolOwner,
        CommandExcecutor, CommandCaller {
    private SketchCanvas          sketchCanvas     = null;

    private JFrame                mframe           = null;
    private MolButton             mbutton          = null;
    private MolPainter            mpainter         = null;
    private double                sketchScale      =0;

    private String                molLoaderFinishedJs    = null;
    
    private SketchGUIModule guiModule;
    private EditorTool              currentTool;
    private AbbrevGroupStorage      abbrevgroupStorage = null;

    private void changeDimTo3D() {
        final Molecule m =
                getEditor().getMol();
        MoleculeGraph umol = m.getGraphUnion();
        boolean hasStereoInformation = false;
        // Stops at the first chiral atom found.
        for (int i = 0; i < umol.getAtomCount() && !hasStereoInformation; i++) {
            hasStereoInformation = umol.getChirality(i) != 0;
        }
        int r = JOptionPane.NO_OPTION;
        if(hasStereoInformation) {
            // The dialog appears only when some atom has nonzero chirality; otherwise r stays
            // NO_OPTION and the molecule is switched to 3D without cleaning. Cancel, or closing
            // the dialog, leaves both the molecule and the clean dimension unchanged.
            r = JOptionPane.showConfirmDialog(this, "Switching to 3D mode might remove stereo informations on the molecule, if not cleaned.\nDo you want to clean it?",
                            "Clean in 3D?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        }
        if(r == JOptionPane.YES_OPTION) {
            // The clean dimension is set to 3 before cleaning, so the clean runs with the new
            // dimension already in place.
            setCleanDim(3);
            doClean(3);
        } else if(r == JOptionPane.NO_OPTION) {
            m.setDim(3);
            setCleanDim(3);
        }
    }
    
    public boolean getWinmode() {
        if (mframe != null) {
            // With a frame, window mode means this panel is the frame's content pane; without a
            // frame, it means there is no applet.
            return mframe.getContentPane() == this;
        } else {
            return applet == null;
        }
    }

    public void setWinmode(boolean x) {
        synchronized (getMolPanelLock()) {
            Boolean old;
            if (mframe != null) {
                // The old value is computed here, inside the lock, by the same rule as getWinmode.
                old = mframe.getContentPane() == this ? Boolean.TRUE : Boolean.FALSE;
            } else {
                old = applet == null ? Boolean.TRUE : Boolean.FALSE;
            }
            // Detaching applies only when hosted in an applet.
            if (applet != null)
                setDetached(x);
            if (x) {
                if (applet != null) {
                    setButtonmode(true);
                    makeMyFrame();
                    if (mbutton != null)
                        mbutton.setSelected(true);
                    applet.validate();
                    setScrollbars();
                }
                setCloseEnabled(true);
            } else {
                setPeriodicSystemVisible(false);
                if (applet != null) {
                    // Pins the preferred size to the current size, so the canvas keeps its size
                    // when it goes back into the applet.
                    sketchCanvas.setPreferredSize(sketchCanvas.getSize());
                    if (mbutton != null)
                        mbutton.setSelected(false);
                }
                if (mframe != null)
                    hideWindow(mframe);
                // A standalone panel keeps its close action; inside an applet it is disabled.
                setCloseEnabled(applet == null);
            }
            changeListeners.firePropertyChange("winmode", old, new Boolean(x));
            if (autoScale)
                autoScale();
        }
    }

    @Override
    public boolean molLoaderFinished(MolLoader loader) {
        // Returns true only when the superclass handled the loader; every path through this class
        // returns false.
        if (super.molLoaderFinished(loader)) {
            endHourglass();
            return true;
        }
        long id = loader.getId();
        // Loader ids in [196608, 262144) only end the hourglass and return false; their molecules
        // are not used and the loader is not cleared.
        if (id >= 196608L
                && id < 262144L) {
            endHourglass();
            return false;
        }
        Molecule[] mols = loader.getMols();
        if (mols != null && mols.length >= 1) {
            // Id 131072 turns the first loaded molecule into a sketch mode instead of replacing
            // the current molecule. Only mols[0] is used in either case.
            if (id == 131072L) {
                EditorTool sm = SketchModeFactory.create(mols[0], getEditor(), this);
                setSketchMode(sm, false, false, false, true);
            } else
                setMol(mols[0]);
        }
        loader.clear();
        if (applet != null) {
            // The script is copied to a local first, so the thread runs the value in effect when
            // loading finished.
            final String action = molLoaderFinishedJs;
            if (molLoaderFinishedJs != null) {
                // The script runs on its own thread, so this method returns without waiting for
                // it.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        JavaScriptEvaluator.evaluate(findTopLevelApplet(), action);
                    }
                };
                t.start();
            }
        }
        endHourglass();
        return false;
    }

    @Override
    public Object callback(String method, Object arg) {
        // The superclass answers first; only a non-null result from it stops the lookup here.
        Object ret = super.callback(method, arg);
        if (ret != null) {
            return ret;
        } else if ("getMol".equals(method)) {
            Molecule m = getMol().cloneMoleculeWithDocument();
            GUIContracter.setExpanded(m);
            return m;
        } else if ("getSketchPanel".equals(method)) {
            return this;
        } else if ("keyBufferCleared".equals(method)) {
            repaint();
            return null;
        }
        // Unknown method names return null, the same as "keyBufferCleared".
        return null;
    }

    /**
     * Returns true if this panel should initiate a drag-and-drop
     * operation, false otherwise.
     *
     * @return A boolean flag.
     */
    public boolean maybeDnDDrag() {
        // Drag starts only with no popup open and a tool that is in move mode 1, or in move mode 0
        // with fragment translation enabled. Rotation-enabled tools and the scale tool never start
        // a drag.
        return !sketchCanvas.popupVisible() &&
               currentTool != null &&
               (currentTool.getMoveMode() == 1 ||
                (currentTool.isCurrentFragmentTranslationEnabled() && currentTool.getMoveMode() == 0)) &&
               !currentTool.isCurrentFragmentRotationEnabled() &&
               !(currentTool instanceof StructureScaleSM);
    }

    public void removeUsrAbbrevGroup(final String name) {
        synchronized (abbrevgroupStorage) {
            abbrevgroupStorage.remove(name);
        }
    }

    public void setUsrAbbrevGroups (final Molecule[] mols) {
        synchronized (abbrevgroupStorage) {
            // If preloading has begun, waits for it to finish before adding, so the added groups
            // come after the preloaded ones. An interrupt only ends the wait early; the molecules
            // are still added.
            if (abbrevgroupStorage.isPreloadingStarted()) {
                try
                {
                    abbrevgroupStorage.joinPreload();
                } catch (InterruptedException e) {
                    
                }
            }
            for(Molecule mol : mols)
            {
                abbrevgroupStorage.addMolecule(mol);
            }        
        }
    }

    @Override
    public void molLoaded(int idx, Molecule ... mols) {
        // An empty array loads an empty molecule through setMol(null). Only the first molecule is
        // used.
        setMol(mols.length > 0 ? mols[0] : null);
    }

    public void makeMyFrame() {
        // The frame is created once and reused on later calls.
        if (mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            getDockHandler().setRootPane(mframe.getRootPane());
        }
        setDetached(true);
        // The old value is read after detaching but before the content pane changes, so the event
        // reports the switch into window mode.
        boolean oldValue = getWinmode();
        mframe.setContentPane(this);
        if(changeListeners != null)
            changeListeners.firePropertyChange("winmode", oldValue, getWinmode());
        mframe.pack();
        initCursor();
        showWindow(mframe);
    }

    // reacts to property changes of this panel, its components and the user settings
    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        super.propertyChange(ev);
        String name = ev.getPropertyName();
        Object value = ev.getNewValue();
        Object src = ev.getSource();
        Component comp = src instanceof Component ? (Component) src : null;
        if (comp != null && name.equals("ancestor")) {
            Container p = comp.getParent();
            // Sizes the button to its new parent whenever it is added to one.
            if (p != null && comp == mbutton) {
                synchronized (getMolPanelLock()) {
                    Dimension d = p.getSize();
                    mbutton.setReqSize(d);
                    mbuttonfit();
                    p.validate();
                }
            }
        } else if (name.equals("chiralitySupport")) {
            int v = -1;

            // A value matching an entry of RS_OPTIONS maps to that index, searching from the last
            // entry. Any other value must parse as an integer.
            for (int i = RS_OPTIONS.length - 1; i >= 0 && v == -1; i--)
                if (RS_OPTIONS[i].equals(value))
                    v = i;

            if (v == -1)
                try {
                    v = Integer.valueOf(value.toString()).intValue();
                } catch (NumberFormatException e) {
                    // This return also skips the user-settings handling further down for this
                    // event.
                    return; // cannot parse chiralitySupport value
                }

            getEditor().setChiralitySupport(v);

            MolPainter p = mpainter;
            if (p != null)
                p.getCommon().setChiralitySupport(v);
        } else if (name.equals("terminalBondDeletionStyle")) {
            getEditor().setDeleteRemovesTerminalAtoms(value.equals("withAtom"));
        } else if (name.equals("toolbarFloatable")) {
            if (guiModule != null)
                guiModule.setToolbarFloatable(isTrue(userSettings
                        .getProperty("toolbarFloatable")));
        } else if (name.equals("dimension")
                && Integer.valueOf(value.toString()) == 3) {
            EditorTool sm = currentTool;

            // A select tool whose selection holds at least one bond is left alone, so the
            // selection survives the switch to 3D.
            if (sm instanceof AbstractSelectSM && getEditor()
                        .getSelectionDoc().getMainMoleculeGraph() != null && getEditor()
                        .getSelectionDoc()
                        .getMainMoleculeGraph()
                        .getBondCount() > 0) {
                // do not change the current selection
            } else {
                EditorTool bondSketchMode = new BondSM(getEditor(), this, BondSM.createBond(1));

                // Presses the bond tool, then presses the previous tool again unless it was itself
                // a bond tool.
                pressButton(bondSketchMode, false);
                if (!(sm instanceof BondSM))
                    pressButton(sm, false);
            }
        }else if (name.equals("mol")) {
            final boolean enable = canEnableInsertAnalysisBoxAction();
            getInsertAnalysisBoxAction().setEnabled(enable);
            final UpdateAnalysisBoxCommand cmd = createUpdateAnalysisBoxCommand();
            execute(cmd);            
        } else if (name.equals("automaticReactionEnabled")) {
            ReactionEditUtils.fixReaction(getMol(), isAutomaticReactionEnabled());
        }

        if (src == userSettings) {
            if (name.equals("autoCheckStructure")) {
                setAutoCheckStructure(userSettings.isAutoCheckStructure());
            } else if (name.equals("moreEnabled")) {
                setPeriodicSystemEnabled(Boolean.parseBoolean(userSettings
                        .getProperty("moreEnabled")));
            } else if (name.equals("sketchAnyBond")) {
                setSketchAnyBond(userSettings.getProperty("sketchAnyBond"));
            } else if (name.equals("sketchCarbonVisibility")) {
                setCarbonVisibility(userSettings
                        .getProperty("sketchCarbonVisibility"));
            } else if (name.equals("sketchColorScheme")) {
                setColorScheme(userSettings.getProperty("sketchColorScheme"));
            } else if (name.equals("sketchImplicitH")) {
                setSketchImplicitH(userSettings.getSketchImplicitH());
            } else if (name.equals("sketchLoadWorkingDir")) {
            } else if (name.equals("sketchMolbg2d")) {
                String sketchMolbg2dProp = userSettings
                                .getProperty("sketchMolbg2d");
                if (sketchMolbg2dProp != null) {
                    setSketchMolbg2d(ColorParser.parseColor(sketchMolbg2dProp));
                    doBg(ColorParser.parseColor(sketchMolbg2dProp));
                }
            } else if (name.equals("sketchMolbg3d")) {
                String sketchMolbg3dProp = userSettings
                                .getProperty("sketchMolbg3d");
                if (sketchMolbg3dProp != null) {
                    setSketchMolbg3d(ColorParser.parseColor(sketchMolbg3dProp));
                }
            } else if (name.equals("sketchRendering2d")) {
                setSketchRendering2d(userSettings
                        .getProperty("sketchRendering2d"));
            } else if (name.equals("sketchRendering3d")) {
                setSketchRendering3d(userSettings
                        .getProperty("sketchRendering3d"));
            } else if (name.equals("sketchSaveWorkingDir")) {
            } else if (name.equals("transferButtonVisible")) {
                setTransferButtonVisible(Boolean.parseBoolean(userSettings
                        .getProperty("transferButtonVisible")));
            }
            // Runs after every user-settings change, but only once the canvas exists.
            if (sketchCanvas != null) {
                getEditor().updateSelectionHPoints();
            }
        }
    }

    private boolean canEnableInsertAnalysisBoxAction() {
        MDocument d = getEditor().getDocument();
        // An empty document never enables the analysis box. Structures with pseudo or alias atoms,
        // or with no-structure elements, do not enable it either.
        if (d.isEmpty()) {
            return false;
        }
        boolean containsNoStructure = MoleculeRelatedUtilities.containsNoStructureElement(d);
        boolean pseudo = MoleculeRelatedUtilities.hasPseudoAtom(d.getPrimaryMolecule());
        boolean alias = MoleculeRelatedUtilities.hasAliasAtom(d.getPrimaryMolecule()); 
        return !containsNoStructure && !pseudo && !alias;
    }

    private UpdateAnalysisBoxCommand createUpdateAnalysisBoxCommand() {
        final String termSettings = userSettings.getAnalysisBoxTerms();
        getGUIModule().getActions().getAction("addAnalysisBox");
        return new UpdateAnalysisBoxCommand(termSettings);
    }
    

    public void componentResized(ComponentEvent ev) {
        if (ev.getSource() == sketchCanvas) {
            if (getEditor().getMol() != null)
                updateNameBox();
            setScrollbars(true);
            
            Window parent = SwingUtilities.getWindowAncestor(this);
            // Stores the enclosing window's size, not the canvas size, as the last frame size.
            userSettings.setLastSketchFrameSize(parent.getSize());
        }
    }

    public void componentShown(ComponentEvent ev) {
        if (ev.getSource() == sketchCanvas) {
            setScrollbars(true);
        }
    }

    public void componentMoved(ComponentEvent ev) {
    }

    public void componentHidden(ComponentEvent ev) {
    }

    //
    // Public methods
    //

    public MolButton getMButton() {
        return mbutton;
    }

    /**
     * Load a molecule into the sketcher.
     * 
     * @param mol the molecule to load, or null for an empty one
     */
    public void setMol(final Molecule mol) {
        Molecule m = mol;
        // A null molecule loads an empty one.
        if (m == null) {
            m = new Molecule();
        }

        final Molecule m1 = m;
        // The valence check runs on the caller's thread; the rest is done on the event dispatch
        // thread, and is deferred when called from any other thread.
        ValenceUtil.applyFullValenceCheck(m1);
        if (SwingUtilities.isEventDispatchThread()) {
            setMolImpl(m1);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setMolImpl(m1);
                }
            });
        }
    }

    private final void setMolImpl(Molecule mol){
        // When the molecule belongs to a document, the editor gets that document's main molecule.
        Molecule m = (mol.getDocument() != null) ? mol.getDocument().cloneMainMolecule() : mol.clone();
        MDocument doc = (m.getDocument() != null) ? m.getDocument() : new MDocument(m);
        // Settings and the charge display fix are applied before the editor receives the molecule.
        applySettings(m);
        fixAtomChargeForDisplay(m);
        getEditor().setMol(m);
        
        resetCurrentTool();
        
        // The zoom stored in the document is used only when saving and loading the zoom factor is
        // enabled in the user settings.
        if(doc.properties().getObject("scale") != null && userSettings.getSaveLoadZoomFactorToMRV()) {
            setScale(MolPainterCommon.correctWithScreenResolution((Double)doc.properties().getObject("scale")));
        }

        setScrlpos(false);
        setScrollbars(true); // actually this is for mol not for
                                // pattern
        setCleanDim(m.getDim()); // actually used for mol not for
                                         // pattern
        updateControls();
        mbuttonfit();
        if (getAutoScale()) {
            autoScale();
        }

        MolEditor med = getEditor();
        if (med.isMultipageEnabled()){
            // In multipage mode, a load always selects the first page and fits it.
            med.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(med.getDocument().getPageSettings());
        }

        if (getUserSettings().isZoomToScaffoldOnLoad()){
            zoomToScaffold();
        }
        getCanvas().repaint();
    }

    public void setMol(String s, String opts) {
        // A null or blank string loads an empty molecule; anything else goes to a loader with id
        // 0.
        if (s == null || s.trim().length() == 0) {
            setMol((Molecule) null);
        } else {
            startLoader(s, opts, 0L, false);
        }
    }

    public void setMol(File f, String opts) {
        openMolfile(f, opts);
    }

    // actually this is for mol not for pattern
    public Molecule getMol() {
        return getEditor().getMol();
    }

    // actually this is for mol not for pattern
    @Override
    public void setCleanDim(int dim) {
        int prevdim = getCleanDim();

        // Each dimension keeps its own background and rendering. Switching from 2 to 3, for
        // example, stores the current background and rendering as the 2D defaults and then applies
        // the stored 3D ones. Setting the same dimension again does nothing.
        if (dim != prevdim) {
            super.setCleanDim(dim);

            // changing bg and rendering to the last value for this dimension
            // saving the values to the previous dimension

            Color c = getMolbg();
            setDefaultMolbg(c, prevdim);
            c = getDefaultMolbg(dim);
            setMolbg(c);

            String r = getRendering();
            setDefaultRendering(r, prevdim);
            r = getDefaultRendering(dim);
            setRendering(r);
            setStatusbarDimConditionally(dim);
        }
    }

    
    public MDocument getDocument(int icell) {
        // Only cell 0 exists; every other index returns null.
        if (icell == 0) {
            Molecule mol = getEditor().getMol();
            return mol.getDocument();
        }
        return null;
    }

    public void repaintMolComponent(int icell) {
        if (icell == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }

    public int getMolCount() {
        return 1;
    }

    
    public Molecule getPiece() {
        return getEditor().getPiece();
    }

    public Object getObjectAtPointer() {
        return getEditor().getObjectAtPointer();
    }


    @Override
    public void setDispopts(int opts, boolean save, boolean setmenus) {
        super.setDispopts(opts, save, setmenus);
        // Both the shared painter settings and the settings of mpainter get the options, so the
        // button and the canvas draw alike.
        painterCommon.setDispopts(opts);
        if (mpainter != null) {
            MolPainterCommon common = mpainter.getCommon();
            if (common != null) {
                common.setDispopts(opts);
            }
        }
        mbuttonfit();
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    @Override
    public void setColorScheme(String v) {
        super.setColorScheme(v);
        userSettings.setSketchColorScheme(v);
    }

    @Override
    public void setAutoScale(boolean as) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(as);
            if (as) {
                autoScale();
            }
        }
    }

    @Override
    public void setAtomsize(double l) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(l);
            setAtomAndBondSizes(l, getBondSpacingInCCLengthUnit());
            setScrollbars();
        }
    }

    @Override
    public void setBoldBondWidth(double w) {
        synchronized (getMolPanelLock()) {
            super.setBoldBondWidth(w);

            painterCommon.setBoldBondWidth(w);
            // A new painter is built from the shared settings and given to both the editor and the
            // canvas. The background and scale are set again because the new painter starts
            // without them.
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(getBackground());
            painter.setScale(getScale());

            getEditor().setPainter(painter);
            getCanvas().setPainter(painter);

            setScrollbars();
            getCanvas().repaint();
        }
    }

    @Override
    public void setBondLength(double l) {
        synchronized (getMolPanelLock()) {
            super.setBondLength(l);

            painterCommon.setBondLength(l);
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(getBackground());
            painter.setScale(getScale());

            getEditor().setPainter(painter);
            getCanvas().setPainter(painter);

            setScrollbars();
            getCanvas().repaint();
        }
    }

    @Override
    public void setBondSpacing(double w) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(w);

            setAtomAndBondSizes(getUserSettings().getAtomSize(), w);
            setScrollbars();
        }
    }
    
    private void setAtomAndBondSizes(final double l, final double w) {
        painterCommon.setBondSpacing(w);

        MolPainter painter = new MolPainter(painterCommon);
        painter.setBackground(getBackground());
        painter.setScale(getScale());
        // The atom size is set on the painter itself, not on the shared settings.
        painter.setAtomSize(l);

        getEditor().setPainter(painter);
        getCanvas().setPainter(painter);
        // Passes the spacing on to the editor as well as to the painter.
        getEditor().edit(11, w);
        getCanvas().repaint();
    }

    @Override
    public void setAtomFont(Font f) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(f);
            if (mpainter != null) {
                // The graphics object is passed only when it is a Graphics2D; otherwise null is
                // passed.
                mpainter.getCommon().setBaseFont(f, (getGraphics() instanceof Graphics2D)? (Graphics2D)getGraphics() : null);
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    @Override
    @Deprecated
    public void setCircledChargeFont(Font f) {
        synchronized (getMolPanelLock()) {
            super.setCircledChargeFont(f);
            if (mpainter != null)
                mpainter.resetFonts();
            getEditor().getPainter().resetFonts();
        }
    }

    public double getScale() {
        return sketchScale;
    }

    public void setScale(double m) {
        Object old = new Double(sketchScale);
        sketchScale = m;
        changeProperty("scale", String.valueOf(m));
        // Listeners get the old and new scale. The painter is updated only when the editor already
        // has one.
        changeListeners.firePropertyChange("scale", old, new Double(m));
        userSettings.setProperty("imageScale", String.valueOf(m), false);
        if (getEditor().getPainter() != null) {
            getEditor().getPainter().setScale(m);
            getCanvas().repaint();

        }
    }


    @Override
    public void setMarginSize(double size) {
        synchronized (getMolPanelLock()) {
            super.setMarginSize(size);

            painterCommon.setMarginSize(size);
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(getBackground());
            painter.setScale(getScale());

            getEditor().setPainter(painter);
            getCanvas().setPainter(painter);

            setScrollbars();
            getCanvas().repaint();
        }
    }


    public void setMagnification(double zoom) {
        // For example, zoom 2 gives twice the default paint scale.
        double scale =  zoom * MolPainterCommon.DEFAULT_PAINT_SCALE;
        // Nothing happens when the scale is unchanged. Double.compare treats two NaN values as
        // equal and 0.0 and -0.0 as different.
        if (Double.compare(scale, getScale()) != 0){
            setScale(scale);
            setScrlpos(false);
            setScrollbars();
        }
    }


    public double getStickdst() {
        return getEditor().getStickdst();
    }

    public void setStickdst(double l) {
        MolEditor med = getEditor();
        // The old value is read before the edit so the change event carries both values.
        Object old = new Double(med.getStickdst());
        med.edit(13, l);
        changeProperty("stickdst", String.valueOf(l));
        changeListeners.firePropertyChange("stickdst", old, new Double(l));
        sketchCanvas.repaint();
    }

    public double getMergedst() {
        synchronized (getMolPanelLock()) {
            return getEditor().getMergedst();
        }
    }

    public void setMergedst(double l) {
        synchronized (getMolPanelLock()) {
            MolEditor med = getEditor();
            Object old = new Double(med.getMergedst());
            med.edit(12, l);
            changeProperty("mergedst", String.valueOf(l));
            changeListeners.firePropertyChange("mergedst", old, new Double(l));
            sketchCanvas.repaint();
        }
    }

    public int getUndo() {
        return getEditor().getUndo();
    }

    public void setUndo(int d) {
        synchronized (getMolPanelLock()) {
            MolEditor med = getEditor();
            // The old undo value is read before setting, for the change event; the controls are
            // updated afterwards.
            Object old = new Integer(med.getUndo());
            med.setUndo(d);
            changeProperty("undo", String.valueOf(d));
            changeListeners.firePropertyChange("undo", old, new Integer(d));
            updateControls();
        }
    }

    public void clearHistory() {
        synchronized (getMolPanelLock()) {
            getEditor().clearHistory();
        }
    }
    
    public void setHistory(History hist){
        synchronized (getMolPanelLock()) {
            getEditor().setHistory(hist);
        }
    }

    public History getHistory() {
        synchronized (getMolPanelLock()) {
            return getEditor().getHistory();
        }
    }

};
