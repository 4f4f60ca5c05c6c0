package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.PagesActions;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.swing.modules.RlogicDialog;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.RectangleSelectSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MStringProp;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.ResourceBundle;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements AdjustmentListener, ComponentListener, WindowListener, ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {

	public static final ResourceBundle RESOURCES;

	private SketchCanvas sketchCanvas=null;
	private DockPane dockPane=null;

	private boolean hasmenubar=true;
	private boolean hasStatusBar=false;

	private MolPainter mpainter=null;



	private JMenuBar currentSketcherMenuBar=null;

	private PeriodicSystemDialog periodicSystemDialog;
	
	private JScrollBar hscrollbar, vscrollbar;
	private double maxScale = 0;
	private JRootPane rootPane;
	private transient DnD sketchDnD = null;
	private RlogicDialog rlogicDialog = null;

	private EditorTool lastSelectSM;
	private boolean personalizationEnabled = true;
	private String configurationURL = null;
	private String shortcutURL = null;
	private String customizationDirectory;
	private boolean toolbarFloatable = true;

	public MPropertyContainer getGlobalGUIProperties() {
		MPropertyContainer newPC = super.getGlobalGUIProperties();
		newPC.set("sketchArrowHeadLength", new MDoubleProp(userSettings.getSketchArrowHeadLength()));
		newPC.set("sketchArrowHeadWidth", new MDoubleProp(userSettings.getSketchArrowHeadWidth()));
		newPC.set("sketchArrowTailLength", new MDoubleProp(userSettings.getSketchArrowTailLength()));
		newPC.set("sketchArrowTailWidth", new MDoubleProp(userSettings.getSketchArrowTailWidth()));
		return newPC;
	}

	/**
	 * Sets the global GUI properties. The given MPropertyContainer contains
	 *   MPropetyObjects related to the particular GUIProperty. The GUIProperty
	 *   whose MPropetyObject is null should not be changed.
	 *
	 * @param gp the MPropertyContainer of GUIProperties to set to the editor
	 */
	public void setGlobalGUIProperties(MPropertyContainer gp) {
		// The superclass runs first; a missing property leaves its setting unchanged.
		super.setGlobalGUIProperties(gp);
		if (globalGUIProperties != null) {
			MBooleanProp bProp = (MBooleanProp) globalGUIProperties.get("valenceErrorVisible");
			if (bProp != null) {
				boolean ve = bProp.booleanValue();
				setValenceErrorVisible(ve);
			}
			MStringProp sProp = (MStringProp) globalGUIProperties.get("sketchCarbonVisibility");
			if (sProp != null) {
				setCarbonVisibility(sProp.stringValue());
			}
			sProp = (MStringProp) globalGUIProperties.get("sketchLigandOrderVisibility");
			if (sProp != null) {
				setLigandOrderVisibility(sProp.stringValue());
			}
			// The background is stored as the 2D or 3D setting depending on the clean dimension.
			if (getCleanDim() == 2) {
				userSettings.setSketchMolbg2d(getMolbg());
			} else {
				userSettings.setSketchMolbg3d(getMolbg());
			}
			MDoubleProp dProp = (MDoubleProp) globalGUIProperties.get("sketchArrowHeadLength");
			if (dProp != null) {
				userSettings.setSketchArrowHeadLength(dProp.doubleValue());
			}
			dProp = (MDoubleProp) globalGUIProperties.get("sketchArrowHeadWidth");
			if (dProp != null) {
				userSettings.setSketchArrowHeadWidth(dProp.doubleValue());
			}
			dProp = (MDoubleProp) globalGUIProperties.get("sketchArrowTailLength");
			if (dProp != null) {
				userSettings.setSketchArrowTailLength(dProp.doubleValue());
			}
			dProp = (MDoubleProp) globalGUIProperties.get("sketchArrowTailWidth");
			if (dProp != null) {
				userSettings.setSketchArrowTailWidth(dProp.doubleValue());
			}
		}
	}


	boolean hasMenuBar() {
		return hasmenubar;
	}

	public JMenuBar getCurrentMenuBar() {
		// Returns null when the menu bar is hidden, even if one was built.
		return hasmenubar ? currentSketcherMenuBar : null;
	}

	public void updateStatusBar() {
		getStatusBar().update();
	}

	public void updateStatusBarConditionally() {
		if (hasStatusBar) updateStatusBar();
	}

	private void setStatusbarDimConditionally(int dim) {
		if (hasStatusBar) getStatusBar().setDim(dim);
	}

	private void setStatusbarEnabledConditionally(boolean enabled) {
		if (hasStatusBar) getStatusBar().setEnabled(enabled);
	}

	private void setCurrentMenubarEnabled(boolean enabled) {
		if (currentSketcherMenuBar == null) {
			return;
		}
		currentSketcherMenuBar.setEnabled(enabled);
		for (int i = 0; i < currentSketcherMenuBar.getMenuCount(); i++) {
			currentSketcherMenuBar.getComponent(i).setEnabled(enabled);
		}
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		sketchCanvas.setEnabled(enabled);
		if (hscrollbar!=null) hscrollbar.setEnabled(enabled);
		if (vscrollbar!=null) vscrollbar.setEnabled(enabled);
		setCurrentMenubarEnabled(enabled);
		String[] ids = dockPane.getToolBarNames();
		// Needs guiModule, sketchCanvas and dockPane already set; it does not build the module.
		synchronized (guiModule) {
			for (String id : ids) {
				guiModule.getToolBarController(id).setEnabled(enabled);
			}
		}
		setStatusbarEnabledConditionally(enabled);
	}

	/**
	 * Adjusts the preferred width of the name text boxes of the document
	 * to the current canvas width.
	 */
	private void updateNameBox() {
		Molecule mol = getMol();
		MDocument doc = mol.getDocument();
		if (doc != null) {
			for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
				if (doc.getObject(i) instanceof MNameTextBox) {
					MNameTextBox textBox = (MNameTextBox) doc.getObject(i);
					// Width in model units is canvas pixels over scale; 600 pixels at scale 30
					// gives 20.
					textBox.setPreferredWidth(sketchCanvas.getWidth() / getEditor().getPainter().getScale());
				}
			}
		}
	}

	
	private void createMButtonPainter(Molecule m, Dimension d) {
		// A fresh MolPainterCommon copies only the display options, so later changes to it leave
		// the panel's own painterCommon untouched.
		MolPainterCommon common = new MolPainterCommon();
		int opts = painterCommon.getDispopts();
		common.setDispopts(opts);
		MolPainter p = new MolPainter(common);
		p.setAtomSize(getUserSettings().getAtomSize());
		if (m!=null) p.setBoundsFor(m,false);
		if (d!=null) {
			p.setScreen(d);
			p.setScale(p.maxScale(d));
		}
		mpainter = p;
	}

	public void autoScale() {
		// The painter is built once; the display options, implicit H and R-logic settings below
		// are applied only on that first call.
		if (mpainter==null) {
			createMButtonPainter(null,null);
			MolPainterCommon common = mpainter.getCommon();
			if (!common.isAtomSymbolsVisible3D()) {
				int opts = common.getDispopts();
				opts |= 0x400;
				common.setDispopts(opts);
			}

			common.setImplicitH("all");
			common.setRLogicVisible(true);
		}

		Molecule mol = getEditor().getMol();
		Dimension bsize = sketchCanvas.getSize();
		// Before layout the canvas can report a zero size; the preferred size is used instead.
		if (bsize.width==0||bsize.height==0) bsize = sketchCanvas.getPreferredSize();
		// The scrollbar extent is subtracted only when both dimensions are non-zero, so an unsized
		// canvas is not pushed to negative sizes.
		if (bsize.width * bsize.height > 0) {
			bsize.width -= getScrollbarExt();
			bsize.height -= getScrollbarExt();
		}
		MolEditor med = getEditor();
		// Checked after the painter exists, so a null molecule still leaves an initialised painter
		// behind.
		if (mol == null) return;
		// Counts as empty only with no atoms and either no document or an empty one with no
		// NoStructure objects; the scale then changes only in multipage mode.
		if ((mol.getGraphUnion().getAtomCount()<=0) &&
				(mol.getDocument() == null || (mol.getDocument().isEmpty() && (NoStructure.getAllFromDocument(mol.getDocument()).isEmpty())))) {
			if (med.isMultipageEnabled()) {
				setMaxScale(bsize, mpainter.calcMolMultipageRectangle(med.getDocument()));
			}
		} else {
			if (mol.getDocument() != null) {
				mpainter.setBoundsFor(mol.getDocument());
			} else {
				mpainter.setBoundsFor(mol,true);
			}
			if (med.isMultipageEnabled()) {
				setMaxScale(bsize, mpainter.calcMolMultipageBoundingRectangle(med.getDocument()));
			} else {
				double ms = mpainter.maxScale(bsize);
				// A maxScale of 0 or less means no upper limit on the fitted scale.
				if (maxScale > 0 && ms > maxScale) {
					ms = maxScale;
				}
				setScale(ms);
			}
		}
		setScrlpos(false);
		setScrollbars(true);
	}

	/**
	 * Takes the smaller ratio so the bounds fit in both directions; a 400x300 area and 200x200
	 * bounds give 2.0 and 1.5, so the scale is 1.5. A zero bounds dimension gives an infinite
	 * ratio under double division, so the other ratio wins.
	 */
	private void setMaxScale(Dimension bsize, Dimension bounds) {
		double m1 = (double)bsize.width / (double)bounds.width;
		double m2 = (double)bsize.height / (double)bounds.height;
		double m = m1 > m2 ? m2 : m1;
		setScale(m);
	}

	/**
	 * sketchDnD is transient and comes back null; it is cleared again before getDnD() so the
	 * handler is rebuilt. The dialogs that were open are reattached and shown.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException,IOException {
		in.defaultReadObject();

		// Reset dnd
		sketchDnD = null;
		getDnD();
		
		loadAbbrevGroups();
		initUserTemplates();
		if (rlogicDialog!=null) {
			rlogicDialog.setMol(getEditor().getMol());
			rlogicDialog.show();
		}
		if (periodicSystemDialog != null && isPeriodicSystemVisible()) {
			periodicSystemDialog.open();
		}
	}


	private static long total = 0;

	private static long live = 0;

    /**
	 * Gets the total instance # of SketchPanel created
	 */
	public static long getTotalInstanceNumber() {
		return total;
	}

	/**
	 * Gets the live instance # of SketchPanel created
	 */
	public static long getLiveInstanceNumber() {
		return live;
	}

	/**
	 * Decrements the live instance counter.
	 */
	protected void finalize() throws Throwable {
		// finalize runs on the finalizer thread, so the live count drops only after garbage
		// collection, not when the panel is removed.
		live--;
		if (getDebug()!=0) System.err.println("SketchPanel#"+hashCode()+" died");
		super.finalize();
	}

	private void fitPageWidth() {
		MolEditor med = getEditor();
		DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
		double m = med.getWidthFitScale(sketchCanvas.getSize());
		setScale(getScale() * m);
		DPoint3 upperLeft = med.getSelectedMultipageCell();
		// x scrolls the cell to a 2-pixel left margin; y scrolls only by how far the cell moved,
		// keeping the vertical position.
		this.scroll((int)Math.ceil(upperLeft.x - 2), (int)Math.ceil(upperLeft.y - oldUpperLeft.y));
	}

	private void fitPageHeight()	{
		MolEditor med = getEditor();
		DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
		double m = med.getHeightFitScale(sketchCanvas.getSize());
		setScale(getScale() * m);
		DPoint3 upperLeft = med.getSelectedMultipageCell();
		// Mirror of fitPageWidth: y goes to a 2-pixel top margin, x keeps the horizontal offset.
		this.scroll((int)Math.ceil(upperLeft.x - oldUpperLeft.x), (int)Math.ceil(upperLeft.y - 2));
	}

	public void centraliseSelectedPage(PageSettings ps) {
		MolEditor med = getEditor();
		int selectedPage = ps.getSelectedPage();
		Dimension canvasSize = sketchCanvas.getSize();
		// The selected page is written back after the canvas size is taken, so the scroll targets
		// that page.
		ps.setSelectedPage(selectedPage);
		DPoint3 upperLeft = med.getSelectedMultipageCell();
		Dimension d = med.getMultipageCellBounds();
		// Centres the page cell: with an 800-pixel canvas and a 600-pixel cell the margin is 100,
		// so a cell at x=500 scrolls by 400.
		this.scroll((int)Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2.0),(int)Math.ceil( upperLeft.y - (canvasSize.height - d.height) / 2.0));
	}

	private void fitPage(PageSettings ps) {
		MolEditor med = getEditor();
		int selectedPage = ps.getSelectedPage();
		Dimension canvasSize = sketchCanvas.getSize();
		double m1 = med.getHeightFitScale(canvasSize);
		double m2 = med.getWidthFitScale(canvasSize);
		double m = Math.min(m1, m2);
		setScale(getScale() * m);
		// The page read before rescaling is restored after it, so the scroll that follows lands on
		// the same page.
		ps.setSelectedPage(selectedPage);
		DPoint3 upperLeft = med.getSelectedMultipageCell();
		Dimension d = med.getMultipageCellBounds();
		// m == m1 means height limits the fit: centre horizontally and leave a 2-pixel top margin;
		// otherwise centre vertically with a 2-pixel left margin.
		if (m == m1) {
			this.scroll((int)Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2.0),(int) Math.ceil(upperLeft.y - 2));
		} else {
			this.scroll((int)Math.ceil(upperLeft.x - 2), (int)Math.ceil(upperLeft.y - (canvasSize.height - d.height) / 2.0));
		}
	}

	private void previousPage(PageSettings ps) {
		int previousPage = ps.getSelectedPage() - 1;
		// Stepping before the first page stays on page 0.
		if (previousPage >= 0) {
			ps.setSelectedPage(previousPage);
		} else {
			ps.setSelectedPage(0);
		}
		updatePage(ps);
	}

	private void nextPage(PageSettings ps) {
		int nextPage = ps.getSelectedPage() + 1;
		// Pages run 0 to columns*rows-1; a 3x2 grid ends at page 5, and stepping past it stays
		// there.
		int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;
		if (nextPage <= lastPage) {
			ps.setSelectedPage(nextPage);
		} else {
			ps.setSelectedPage(lastPage);
		}
		updatePage(ps);
	}

	private void firstPage(PageSettings ps) {
		ps.setSelectedPage(0);
		updatePage(ps);
	}

	private void lastPage(PageSettings ps) {
		ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
		updatePage(ps);
	}

	private void updatePage(PageSettings ps) {
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarConditionally();
	}


	public void doGoToPage() {
		PageSettings ps = getEditor().getDocument().getPageSettings();
		int x = 0;
		try {
			// The field is 1-based and the page settings 0-based; non-numeric text leaves x at 0,
			// which shows the error.
			x = Integer.valueOf(getStatusBar().getSelectedPageField().getText());
		} catch (NumberFormatException e) { }
		if (x > 0 && x <= ps.getColumnCount() * ps.getRowCount()) {
			ps.setSelectedPage(x-1);
		} else {
			PagesActions.showErrorMessageDialog(sketchCanvas);
		}
		// Runs even after an invalid entry, re-centring the current page.
		updatePage(ps);
	}

	public void updatePagesMenu() {
		fireChangeEvent(new SketchChangeEvent(this, 1));
	}

	private Print marvinPrint;

	public void startPrint() {		
		if (marvinPrint == null) {
			marvinPrint = new Print();
		}
		// The Print instance is reused, so all settings are pushed again on every call.
		marvinPrint.setAtomSize(getUserSettings().getAtomSize());
		marvinPrint.setBondSpacing(getBondSpacingInCCLengthUnit());
		marvinPrint.setDispopts(painterCommon.getDispopts());
		marvinPrint.setDocument(getEditor().getDocument());
		try {
			marvinPrint.print(getUserSettings());
		} catch (Exception ex) {
			errorDisplay.error("Print job failed!",ex);
		} finally {
			// In finally so the hourglass ends whether printing succeeds or fails.
			endHourglass();
		}
	}

	/**
	 * Fits the given fragment on the editordisplay
	 */
	public void fitFragment(boolean selection,MoleculeGraph molg[],int id) {
		MolEditor med = getEditor();
		double oldScale = med.getPainter().getScale();
		Dimension canvasSize = sketchCanvas.getSize();
		Rectangle bounds;
		if (selection) {
			MoleculeGraph[] mg = new MoleculeGraph[1];
			mg[0] = med.getSelectionDoc().getMainMoleculeGraph();
			if (mg[0].isEmpty()) return;
			bounds = med.getPainter().fitFragment(mg, id, canvasSize);
			// The painter fit is turned into a relative factor and applied to the panel scale; an
			// empty selection returns without rescaling or scrolling.
			setScale(med.getPainter().getScale()/oldScale*getScale());
		}
		else {
			bounds = med.getPainter().fitFragment(molg, id, canvasSize).getBounds();
			// With explicit fragments the painter scale is taken as the panel scale directly.
			setScale(med.getPainter().getScale());
		}
		scroll(bounds.x,bounds.y);
	}

	private EditorTool getLastSelectSM() {
		if (lastSelectSM==null) lastSelectSM = createDefaultSelectSM();

		return lastSelectSM;
	}

	public void useDefaultSelectionMode() {
		setTool(getLastSelectSM());
	}

	private EditorTool createDefaultSelectSM() {
		return new RectangleSelectSM(getEditor(),this);
	}

	public void showCustomizeDialog() {
		showConfigurationDialog(true);
	}

	private JPopupMenu showPopup(MouseEvent e) {
		PointedObject po = getEditor().getObjectForPopup();
		// A reaction arrow gets no popup menu.
		if (po instanceof MObjectPO && isReactionArrow(((MObjectPO)po).getMObject())) {
			return null;
		} else {
			String id = null;
			if (po instanceof MObjectPO) {
				id = "object";
			} else if (po instanceof AtomPO) {
				id = "atom";
			} else if (po instanceof BondPO) {
				id = "bond";
			} else {
				id = "edit";
			}
			return guiModule.showPopup(id,e);
		}
	}

	private boolean isReactionArrow(MObject o) {
		MoleculeGraph molg = getEditor().getMol();
		// An R-group molecule is unwrapped so a reaction at its root is recognised.
		if (molg instanceof RgMolecule) {
			molg = ((RgMolecule)molg).getRoot();
		}
		return (molg instanceof RxnMolecule && o instanceof MPolyline && o == ((RxnMolecule)molg).getItsArrow());
	}
	
	public void setPersonalizationEnbaled(boolean b) {
		boolean oldValue = isPersonalizationEnabled();
		// The stored flag already includes read and write access; the event reports the effective
		// values, which also depend on the configuration URLs.
		personalizationEnabled = b && isWriteEnabled() && isReadEnabled();
		firePropertyChange("personalizationEnabled", oldValue, isPersonalizationEnabled());
	}

	public boolean isPersonalizationEnabled() {
		// Any explicit configuration, shortcut or serialized configuration URL turns
		// personalization off.
		return personalizationEnabled && isWriteEnabled() && isReadEnabled() && shortcutURL == null && configurationURL == null && serializedConfigurationURL == null;
	}

	private boolean isPersonalizationSaveEnabled() {
		// Saving is off while component actions are used, even when personalization is on.
		return isPersonalizationEnabled() && !useComponentActions;
	}
	
	private void loadPersonalization() {
		// Loads at most once per GUI module.
		if(getGUIModule().isConfigurationLoaded()) return;
		try {
			if (isPersonalizationEnabled()) {
				guiModule.setPersonalizationDirectory(customizationDirectory);
				guiModule.loadPersonalisation();
			} else if (configurationURL!=null || shortcutURL!=null) {
				guiModule.loadPersonalisation(configurationURL, shortcutURL);
			}
		} catch (IOException e) {
			getErrorDisplay().error("Missing or invalid configuration file!", e);
		}
	}

	private Object saveLock = new Object();
	private boolean menuChanged;
	private boolean pseudoEnabled = true;
	private Map<Integer, Molecule> moleculeMap;

	static {
		RESOURCES = getResourceBundle(SketchPanel.class.getName());
	}

	private void markMenuDirty() {
		synchronized(saveLock) {
			menuChanged = true;
		}
	}

	private void savePersonalisation() {
		if(!isPersonalizationSaveEnabled()) return;
		synchronized(saveLock) {
			if(!menuChanged) return;
			try {
				// Cleared before the write, so a failed write is not retried until the menu is
				// marked dirty again.
				menuChanged = false;
				guiModule.writePersonalisation();
			} catch (IOException e) {
				getErrorDisplay().error("Error saving personalisation!",e);
			}
		}
	}


	private String serializedConfigurationURL = null;



	private boolean useComponentActions = false;

	private SketchGUIModule guiModule;

	/**
	 * Synchronized so concurrent callers share one lazily built module; a ConfigurationException
	 * becomes unchecked.
	 */
	public synchronized GUIModule getGUIModule() {
		if(guiModule==null) {
			try {
				guiModule = new SketchGUIModule(this, serializedConfigurationURL);
				guiModule.setToolbarFloatable(toolbarFloatable);
				// The bond actions run before the registry listener is attached.
				preloadBondActions();
			} catch (ConfigurationException e) {
				throw new RuntimeException("Error loading GUI configuration!",e);
			}
			guiModule.addPropertyChangeListener("guiRegistry",new PropertyChangeListener() {
				public void propertyChange(final PropertyChangeEvent evt) {
					// Menu-bar updates are moved to the event dispatch thread and apply only when
					// a menu bar is shown.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (hasmenubar) {
								currentSketcherMenuBar = guiModule.getMenuBar();
								fireMenuBarChanged(guiModule.getMenuBar());
							}
						}
					});
				}
			});
			updateModuleActionMap();
		}
		return guiModule;
	}

	/**
	 * Each bond action is fired once with a null event, so every one must accept null; bond.single
	 * is fired last.
	 */
	private void preloadBondActions() {
		guiModule.getActions().getAction("bond.double").actionPerformed(null);
		guiModule.getActions().getAction("bond.triple").actionPerformed(null);
		guiModule.getActions().getAction("bond.aromatic").actionPerformed(null);
		guiModule.getActions().getAction("bond.singleUp").actionPerformed(null);
		guiModule.getActions().getAction("bond.singleDown").actionPerformed(null);
		guiModule.getActions().getAction("bond.singleEither").actionPerformed(null);
		guiModule.getActions().getAction("bond.doubleCT").actionPerformed(null);
		guiModule.getActions().getAction("bond.doubleCTU").actionPerformed(null);
		guiModule.getActions().getAction("bond.singleOrDouble").actionPerformed(null);
		guiModule.getActions().getAction("bond.singleOrAromatic").actionPerformed(null);
		guiModule.getActions().getAction("bond.doubleOrAromatic").actionPerformed(null);
		guiModule.getActions().getAction("bond.any").actionPerformed(null);
		guiModule.getActions().getAction("bond.coord").actionPerformed(null);
		guiModule.getActions().getAction("bond.single").actionPerformed(null);
	}
	
	private void updateModuleActionMap() {		
		if (guiModule!=null && rootPane != null) {
			// Without component actions the module's action map is reset to null.
			guiModule.setActionMap(useComponentActions ? rootPane.getActionMap() : null);
		}
	}

	public void changeFocus2Canvas() {
		sketchCanvas.requestFocusInWindow();
	}
	
	public boolean isFocusOnCanvas() {
		return sketchCanvas.isFocusOwner();
	}
}
