package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.marvin.modules.datatransfer.transferables.MTextDocumentTransferable;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.swing.modules.SketchDnD;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;

public class SketchPanel extends MolPanel implements
	AdjustmentListener, ComponentListener, WindowListener, ChangeListener,
	ToolOwner,
	CommandExcecutor, CommandCaller
{
	/**********************************************************************************
	    Fields
	**********************************************************************************/

	private SketchCanvas sketchCanvas = null;
	private DockPane dockPane = null;
	private SketchKeyBindings sketchKeyBindings;
	private boolean hasmenubar = true;
	private boolean hasbuttonmenubar = true;
	private JFrame mframe = null;
	private MolButton mbutton = null;
	private MolPainter mpainter = null;
	private JMenuBar viewButtonMenuBar = null;
	/** Status of the visibility of the toolbars. */
	private boolean toolbarVisible = true;
	private MObjectEditor objectEditor = null;
	private MObjectEditor textBoxEditor = null;
	private PeriodicSystemDialog periodicSystemDialog;
	private JRootPane rootPane;
	private transient DnD sketchDnD = null;

	/**
	 * Paste from the clipboard.
   */
  private static int PASTE = 0;

  /**
   * Copy to Clipboard as SMILES.
   */
  private static int COPY_AS_SMILES = 2;

  /**
   * Cut. Copy to clipboard, and then remove the selection from the molecule being edited.
   */
  private static int CUT = 3;

  /**
   * Copy to Clipboard using the "dialog" format.
   */
  private static int COPY_OLE = 4;

	private SketchGUIModule guiModule;
	private boolean detached;
	private MoleculeProvider moleculeProvider;
	private final MolEditor editor;


	/**********************************************************************************
	    Methods
	 **********************************************************************************/
	@Override
	public void setValenceErrorVisible(boolean v) {
		synchronized (getMolPanelLock()) {
			painterCommon.setValenceErrorVisible(v);	
			super.setValenceErrorVisible(v);
		}
	}

	public void setMarvinViewVisible(boolean in3d) {
		beginHourglass();
		// The hourglass ends in finally, even after a SecurityException.
		try {
			setMarvinViewVisible(in3d, getEditor().getDocument(), null, null);
	  } catch (SecurityException sex) {
	  	getErrorDisplay().firewallError(sex, null);
	  } finally {
 		  endHourglass();
 		}
	}

	@Override
	public void setBondDraggedAlong(boolean v) {
		// The editor, the canvas and the base class are updated together under the panel lock.
		synchronized (getMolPanelLock()) {
			getEditor().setBondDraggedAlong(v);
			getCanvas().setBondDraggedAlong(v);
			super.setBondDraggedAlong(v);
		}
	}

	public boolean getReactionSupport() {
		return getEditor().isReactionSupported();
	}

	public void setReactionSupport(boolean v) {
		synchronized (getMolPanelLock()) {
			MolEditor med = getEditor();

			// The values are boxed for firePropertyChange, and the event fires only on a real
			// change.
			Boolean old = med.isReactionSupported();
		    Boolean val = v;

			if(!old.equals(val)) {
				med.setReactionSupported(v);
				changeListeners.firePropertyChange("reactionSupport", old, val);
			}
	    }
	}

	@Override
	public void setDebug(int debug) {
		super.setDebug(debug);
		// The DnD object may not exist yet. When it is created it takes getDebug() at that time.
		if (sketchDnD != null) {
			sketchDnD.setDebug(debug);
		}
	}

	/**
	 * Sets the background color of this <code>SketchPanel</code> and all of its components.
	 * @param color the desired background <code>Color</code>
	 */
	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		setBackgroundRecursively(this, color);
	}

	/**
	 * Gets the background color of the molecule.
	 */
	@Override
	public Color getMolbg() {
		// This falls back to the widget background until the editor has a painter.
		return getEditor().getPainter() == null ? super.getBackground() : getEditor().getPainter().getBackground();
	}

	/**
	 * Sets the background color of the molecule. Note that this may be different from the standard Java background color used
	 * for widgets.
	 */
	@Override
	public void setMolbg(Color c) {
		// super.setBackground is called here, so child components are not recolored, unlike
		// setBackground.
		if (getEditor().getPainter() != null) {
			getEditor().getPainter().setBackground(c);
		}
		super.setBackground(c);
	}

	@Override
	protected void setMarvinCursor(Cursor cursor) {
		// The canvas may still be null, in which case the cursor is ignored.
		if (sketchCanvas != null) {
			sketchCanvas.setCursor(cursor);
		}
	}

	@Override
	public void setAtomSetColor(int i, Color color) {
		MDocument doc = getMol().getDocument();
		if (doc != null) {
			// A null color switches the set to color mode 2 instead of storing an RGB value.
			// Without a document only the base class is updated.
			if (color == null) {
				doc.setAtomSetColorMode(i, 2);
			} else {
				doc.setAtomSetRGB(i, color.getRGB());
			}
		}
		super.setAtomSetColor(i, color);
	}

	@Override
	public void setBondSetColor(int i, Color color) {
		MDocument doc = getMol().getDocument();
		if (doc != null) {
			if (color == null) {
				doc.setBondSetColorMode(i, 2);
			} else {
				doc.setBondSetRGB(i, color.getRGB());
			}
		}
		super.setBondSetColor(i, color);
	}

	/**
	 * The SketchCanvas keeps its own background, but its children are still visited because the
	 * recursion check is separate.
	 */
	private static void setBackgroundRecursively(Container container, Color color) {
		for (int i = container.getComponentCount() - 1; i >= 0; i--) {
			Component c = container.getComponent(i);
			if (!(c instanceof SketchCanvas)) {
				c.setBackground(color);
			}
			if (c instanceof Container) {
				setBackgroundRecursively((Container) c, color);
			}
		}
	}

	@Override
	public void addRecentFileToUserSettings(File f) {
		if (f != null) {
			userSettings.addToSketchRecentFileList(f);
		}
	}

	@Override
	public void removeRecentFile(File f) {
		userSettings.removeSketchRecentFile(f);
	}

	@Override
	public void setSaveCwdToUserSettings(File file) {
		File f = file;
		if (f != null) {
			// An existing file is replaced by its parent directory, so /tmp/a.mrv is stored as
			// /tmp. A directory is stored as is.
			if (f.isFile()) {
				f = f.getParentFile();
			}
			userSettings.setSketchSaveWorkingDir(f.getAbsolutePath());
		}
	}

	@Override
	public void setLoadCwdToUserSettings(File file) {
		File f = file;
		if (f != null) {
			if (f.isFile()) {
				f = f.getParentFile();
			}
			userSettings.setSketchLoadWorkingDir(f.getAbsolutePath());
		}
	}

	@Override
	public File getLoadCwdFromUserSettings() {
		return userSettings.getSketchLoadWorkingDir();
	}

	@Override
	public File getSaveCwdFromUserSettings() {
		return userSettings.getSketchSaveWorkingDir();
	}

	@Override
	public Color getDefaultMolbg() {
		return getDefaultMolbg(getCleanDim());
	}

	private Color getDefaultMolbg(final int dim) {
		UserSettings settings = getUserSettings();
		
		if(settings != null) {
			// Any dimension other than 3 reads the 2D setting. The result is null when there are
			// no user settings.
			return dim == 3 ? settings.getSketchMolbg3d() : settings.getSketchMolbg2d();
		}
		
		return null;
	}

	@Override
	public void setDefaultMolbg(Color c) {
		setDefaultMolbg(c, getCleanDim());
	}

	/**
	 * d == 3 writes only the 3D setting, d == 2 only the 2D one, and 0 writes both. Any other
	 * value writes nothing.
	 */
	private void setDefaultMolbg(Color c, final int d) {
		UserSettings settings = getUserSettings();
		
		if (d == 3 || d == 0) {
			settings.setSketchMolbg3d(c);
		}
		if (d == 2 || d == 0) {
			settings.setSketchMolbg2d(c);
		}
	}

	@Override
	protected String getDefaultColorSchemePropertyName() {
		return "sketchColorScheme";
	}

	@Override
	public String getDefaultColorScheme() {
		return getUserSettings().getSketchColorScheme();
	}

	@Override
	public void setDefaultColorScheme(String c) {
		setSketchColorScheme(c);
	}

	@Override
	public String getDefaultImplicitH() {
		return getUserSettings().getSketchImplicitH();
	}

	@Override
	public void setDefaultImplicitH(String s) {
		setSketchImplicitH(s);
	}

	@Override
	protected String getDefaultImplicitHPropertyName() {
		return "sketchImplicitH";
	}

	@Override
	public String getDefaultRendering() {
		return getDefaultRendering(getCleanDim());
	}

	private String getDefaultRendering(final int dim) {
		UserSettings settings = getUserSettings();
		
		return dim == 3 ? settings.getSketchRendering3d() : settings.getSketchRendering2d();
	}

	@Override
	public void setDefaultRendering(String s) {
		setDefaultRendering(s, getCleanDim());
	}

	private void setDefaultRendering(String s, final int d) {
		UserSettings settings = getUserSettings();
		
		if (d == 3 || d == 0) {
			settings.setSketchRendering3d(s);
		}
		if (d == 2 || d == 0) {
			settings.setSketchRendering2d(s);
		}
	}

	@Override
	public void setDefaultNavmode(String s) {
		// SketchPanel does not have navmode
	}

	@Override
	public String getDefaultRenderingPropertyName() {
		// The property name follows the same rule: 3 means 3D, anything else means 2D.
		return (getCleanDim() == 3) ? "sketchRendering3d" : "sketchRendering2d";
	}

	@Override
	public String getDefaultAnyBond() {
		return getUserSettings().getSketchAnyBond();
	}

	@Override
	public String getDefaultAnyBondPropertyName() {
		return "sketchAnyBond";
	}

	@Override
	public String getCarbonVisibility() {
		return painterCommon.getCarbonVisibility();
	}

	@Override
	public void setCarbonVisibility(String s) {
                // The display options are captured before the change so that fireDispoptsChange
                // can compare them. A repaint happens only if it reports a difference, but the
                // user setting is stored either way.
                final int opts0 = painterCommon.getDispopts();
		painterCommon.setCarbonVisibility(s);
                if (fireDispoptsChange(opts0)) {
                    repaintMols();
                }
		userSettings.setSketchCarbonVisibility(s);
	}

	/**
	 * Returns ligand ordering symbol visibility.
	 */
	@Override
	public String getLigandOrderVisibility() {
		return painterCommon.getLigandOrderVisibility();
	}
	
	/**
         * Sets ligand ordering symbol visibility.
	 * 
	 * @param visibility the ligand ordering symbol visibility
         */ 
	@Override
	public void setLigandOrderVisibility(String visibility) {
		synchronized (getMolPanelLock()) {
			painterCommon.setLigandOrderVisibility(visibility);
			userSettings.setSketchLigandOrderVisibility(visibility);
		}
	}
	
        @Override
        public String getDefaultCarbonVisibilityPropertyName() {
                return "sketchCarbonVisibility";
        }
	
	@Override
	public String getDefaultLigandOrderVisibilityPropertyName() {
	    return "sketchLigandOrderVisibility";
	}
	
	@Override
	public Color getAtomSetColor(int i) {
		MolPainter p = getCanvas().getPainter();
		return painterCommon.getAtomSetColor(i, null, p.getColors());
	}


	void updateSketcherMenus() {
		fireChangeEvent();

		updatePagesMenu();

		// 1: text box editing mode, 0: no object editor
		if (getEditor().getFocusedMTextBox() != null) {
			setEditorMode(1);
		} else {
			setEditorMode(0);
		}
	}

	/**
	 * The text box editor is loaded once, registered with the key bindings, and reused afterwards.
	 * endEditing and beginEditing run only when the editor object changes. Moving focus to another
	 * text box only swaps the edited object through setMObject.
	 */
	private void setEditorMode(int mode) {
		MObjectEditor prevobjed = objectEditor;
		MObjectEditor nextobjed = null;

		if (mode == 1) {
			MolEditor med = getEditor();
			if (textBoxEditor == null) {
				MObjectEditor t = (MObjectEditor) MarvinModule.load("sketch.swing.MTextBoxEditor", this);
				t.init(this);
				textBoxEditor = t;
				sketchKeyBindings.setTextBoxEditor(textBoxEditor);
			}
			nextobjed = textBoxEditor;
			MTextBox mo = med.getFocusedMTextBox();
			textBoxEditor.setMObject(mo);
		}

		if (prevobjed != nextobjed) {
			if (prevobjed != null) {
				prevobjed.endEditing();
			}
			if (nextobjed != null) {
				nextobjed.beginEditing();
			}
		}

		objectEditor = nextobjed;
	}

	public TextEditor getTextEditor() {
		// The instanceof test already rules out null.
		if ((null != textBoxEditor) && (textBoxEditor instanceof TextEditor)) {
			return (TextEditor) textBoxEditor;
		}
		return null;
	}

	public void updateControls() {
		MolEditor med = getEditor();

		// Only a 3D molecule changes the clean dimension. A 2D molecule leaves the previous value.
		int moldim = med.getMolDim();
		if (moldim == 3) {
			setCleanDim(moldim);
		}

		updateSketcherMenus();

		synchronized (getMolPanelLock()) {
			Molecule mol = med.getPiece();
			// When the piece being placed is a bond, the periodic system dialog releases all its
			// selections.
			if (mol != null && MoleculeDrawingUtil.isBond(mol) && periodicSystemDialog != null) {
				periodicSystemDialog.releaseAll();
			}
		}

		mbuttonfit();
	}

	@Override
	protected void regenBonds(int icell) {
		// The tool and the editor are reset before the history entry is taken and the document is
		// marked as edited.
		super.regenBonds(icell);
		resetCurrentTool();
		getEditor().resetEditor();
		getEditor().historize(true);
		getEditor().setDocumentEdited();
	}

	@Override
	public void initCursor() {
		synchronized (getMolPanelLock()) {
			super.initCursor(this);
			super.initCursor(applet);
		}
	}

	@Override
	protected void repaintMols() {
		if (sketchCanvas != null) {
			sketchCanvas.repaint();
		}
	}

	private void setDetached(boolean v) {
		synchronized (getMolPanelLock()) {
			if (isDetached() == v) {
				return;
			}

			detached = v;
			setDetached0(v);
		}
	}

	private void setDetached0(boolean v) {
		synchronized (getMolPanelLock()) {
			// The old value is taken as the negation of the new one. This holds because
			// setDetached returns early when nothing changes.
			Boolean old = !v;
			Boolean val = v;
			changeListeners.firePropertyChange("detachMode", old, val);
		}
	}

	public JToolBar getToolbar(String name) {
		return dockPane.getToolBar(name);
	}

	public String[] getToolbarIDs() {
		return dockPane.getToolBarNames();
	}

	/**
	 * Returns whether a particular toolbar is visible or not.
	 * 
	 * @param name
	 *            Name of the toolbar.
	 * @return {@code true} if the toolbar is visible
	 * @see #getToolbarIDs()
	 */
	public boolean isToolbarVisible(String name) {
		return dockPane.isToolBarVisible(name);
	}

	public void setToolbarVisible(String name, boolean b) {
		if (b) {
			dockPane.dockToolBar(name);
		} else {
			dockPane.hideToolBar(name);
		}

		// The aggregate flag is recomputed only when the request differs from it. Example: hiding
		// one of three visible toolbars recomputes to true again, and firePropertyChange ignores
		// the equal old and new values.
		if (isToolbarVisible() != b) {
			updateToolbarVisibility();
		}
	}

	private void updateToolbarVisibility() {
		boolean oldValue = toolbarVisible;
		toolbarVisible = hasVisibleToolbar();
		changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
	}

	private boolean hasVisibleToolbar() {
		String[] ids = dockPane.getToolBarNames();
		for (String id : ids) {
			if (dockPane.isToolBarVisible(id)) {
				return true;
			}
		}
		return false;
	}

	public boolean isToolbarVisible() {
		return toolbarVisible;
	}

	/**
	 * The aggregate flag is set before the per-toolbar calls, so each setToolbarVisible(name, b)
	 * finds isToolbarVisible() already equal to b and skips its own recompute. Only the single
	 * event below is fired.
	 */
	public void setToolbarVisible(boolean b) {
		if (b == isToolbarVisible()) {
			return;
		}
		boolean oldValue = isToolbarVisible();
		toolbarVisible = b;
		setToolbarVisibleImpl(b);
		changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
	}

	private void setToolbarVisibleImpl(boolean b) {
		// Without a dock pane only the flag changes, but the caller still fires the event.
		if (dockPane == null) {
			return;
		}
		String[] ids = dockPane.getToolBarNames();
		for (String id : ids) {
			setToolbarVisible(id, b);
		}
	}

	/**
	 * This does nothing when there is a molecule provider, no applet, or a parent panel. true
	 * replaces the applet content pane with a MolButton, and false puts this panel back.
	 */
	private void setButtonmode(boolean x) {
		synchronized (getMolPanelLock()) {
			if (moleculeProvider != null) {
				return;
			}
			if (applet == null) {
				return;
			}
			if (getParentMolPanel() != null) {
				return;
			}
			if (x) {
				Molecule m = getEditor().getMol();

				MolButton b = mbutton;

				Dimension d = applet.getContentPane().getSize();

				d = MolButton.paintSize(d);

				// The button is built once, so its requested size comes from the applet content
				// pane at first creation only.
				if (b == null) {
					mbutton = b = new MolButton(null, 1);
					b.setStyle(2);
					b.addMouseListener((MouseListener) applet);
					b.setToolTipText("Click to show/hide sketcher window");
					b.setBackground(getBackground());
					b.setReqSize(d);
				}

				MolPainter painter = mpainter;

				if (painter == null) {
					createMButtonPainter(m, d);
				}

				b.setMol(m);
				b.setPainter(mpainter);
				applet.setContentPane(b);

				// The applet menu bar is removed unless both menu bar flags are set.
				if (!hasmenubar || !hasbuttonmenubar) {
					applet.setJMenuBar(null);
				}

				mbuttonfit();
			} else {
				applet.setContentPane(this);
				applet.requestFocusInWindow();
			}

			if (x) {
				if (hasmenubar) {
					setMenuBar(applet.getRootPane(), getViewButtonMenuBar());

					if (mframe != null) {
						JRootPane mfroot = mframe.getRootPane();

						getDockHandler().setRootPane(mfroot);
					}
				}
			} else {
				// Leaving button mode hands docking back to this panel's root pane.
				getDockHandler().setRootPane(rootPane);
			}

			applet.validate();
		}
	}

	/**
	 * PASTE is handled on its own and returns. Every other op copies the current selection.
	 */
	private void clipboardOp(int op) {
		synchronized (getMolPanelLock()) {
		  MolEditor molEditor = getEditor();
		  try {
				if (op == PASTE) {
						handlePaste();
					return;
				}

				Molecule selectedMol = molEditor.getMolSelection();

				MDocument selectedDoc = selectedMol.getDocument();

				// A selection without a document, or with an empty one, is wrapped in a new
				// document so the view transform has a target.
				if (selectedDoc == null || selectedDoc.isEmpty()) {
					selectedDoc = new MDocument(selectedMol);
				}

				MolPainter painter = molEditor.getPainter();

				selectedDoc.transform(painter.getTransformations().getViewTransform());

				// COPY_AS_SMILES uses "smiles", COPY_OLE uses "dialog", and CUT and any other
				// value use "default".
				String fmt = "default";

				if (op == COPY_AS_SMILES) {
					fmt = "smiles";
				} else if (op == COPY_OLE) {
					fmt = "dialog";
				}

				setMClipboardMol(selectedMol.getDocument(), painter, fmt);

				// Cut is a copy followed by deleting the selection through a command, so the
				// deletion goes through execute().
				if (op == CUT) {
					CallableSketchCommand cmd = new DeleteSelectionCommand(getMolPanelLock());

					execute(cmd);
					resetCanvas();
				}

				resetCanvas();
				mbuttonfit();
		  } catch (SecurityException sex) {
			  sex.printStackTrace();
		  	getErrorDisplay().firewallError(sex, null);
		  }
		}
	}

	/**
	 * Handles paste from clipboard
	 */
	private void handlePaste() {
		MolEditor molEditor = getEditor();
		Molecule clipboardMol = getMClipboardMol();
		// When the clipboard holds no molecule, the paste is treated as a text document.
		if (null == clipboardMol) {
			handleMTextDocumentPaste();
			return;
		}		
		Molecule canvasMol = this.getEditor().getMol();
		if (molEditor.isEmpty() && canvasMol.isEmpty()) {
			if (molEditor.isEmpty() && canvasMol.isEmpty()) {
				setMol(clipboardMol);
				return;
			}
			MDocument clipboardDoc = clipboardMol.getDocument();
			if ((null != clipboardDoc) && (null != canvasMol.getDocument())) {
				ColorSetUtil.mergeSets(clipboardDoc, canvasMol.getDocument());
				clipboardDoc.cloneSets(canvasMol.getDocument());
			}

			EditorTool sm = SketchModeFactory.create(clipboardMol, this.getEditor(), this);
			this.setSketchMode(sm, true, false, false, true);
		} else {
			// The clipboard document's color sets are merged with the canvas document's and cloned
			// from it before the paste tool is created.
			MDocument clipboardDoc = clipboardMol.getDocument();
			if ((null != clipboardDoc) && (null != canvasMol.getDocument())) {
				ColorSetUtil.mergeSets(clipboardDoc, canvasMol.getDocument());
				clipboardDoc.cloneSets(canvasMol.getDocument());
			}

			EditorTool sm = SketchModeFactory.create(clipboardMol, this.getEditor(), this);
			this.setSketchMode(sm, true, false, false, true);
		}
	}

  private void handleMTextDocumentPaste() {
    // The text is wrapped in an auto-sized text box inside a fresh document. Its primary molecule
    // is handed to the paste tool.
    MDocument doc = new MDocument(new Molecule());
    Object o = ClipboardHandler.getFromClipboard(MTextDocumentTransferable.FLAVORS);
    // A clipboard MTextDocument is used as is, and a Swing Document is converted. A failed
    // conversion yields null.
    MTextDocument d = o instanceof MTextDocument ? (MTextDocument) o : getMTextDocument((Document) o);
    MTextBox mtb = new MTextBox();
    mtb.setDocument(d);
    mtb.setAutoSize(true);
    doc.addObject(mtb);
    EditorTool sm = SketchModeFactory.create(doc.getPrimaryMolecule(), this.getEditor(), this);
    this.setSketchMode(sm, true, false, false, true);
  }

	/**
	 * Conversion errors are swallowed and reported as null.
	 */
	private MTextDocument getMTextDocument(Document doc) {
		try {
			return DocumentConverter.convert(doc);
		} catch (DocumentConversionException e) {
			return null;
		}
	}

	/**
	 * The DnD object is created lazily under the panel lock. It stays null when java.version
	 * starts with "1.1", so callers must handle null.
	 */
	private DnD getDnD() {
		synchronized (getMolPanelLock()) {
			if (sketchDnD == null) {
				String jver = System.getProperty("java.version");
				if (!jver.startsWith("1.1")) {
					sketchDnD = new DnD(new SketchDnD(), sketchCanvas, this, this, DnDConstants.ACTION_COPY_OR_MOVE, "ACTION_COPY | ACTION_MOVE", getDebug());
				}
			}

			return sketchDnD;
		}
	}

	/**
	 * Returns the canvas of this <code>SketchPanel</code>.
	 */
	public SketchCanvas getCanvas() {
		return sketchCanvas;
	}

	/**
	 * Returns the current MolEditor.
	 */
	public MolEditor getEditor() {
		return editor;
	}

	/**
	 * This does nothing without a root pane or when the menu bar is disabled. Listeners,
	 * validation and recoloring run only if the bar actually changed.
	 */
	private void setMenuBar(JRootPane rootPane, JMenuBar menubar) {
		if ((rootPane == null) || !hasmenubar) {
			return;
		}

		boolean changed = false;

		if (getMarvinMenuBar(rootPane) != null) {
			changed = updateMarvinMenuBar(rootPane, menubar);
		} else {
			if (rootPane.getJMenuBar() != menubar) {
				rootPane.setJMenuBar(menubar);
				changed = true;
			}
		}

		if (changed) {
			fireMenuBarChanged(menubar);
			rootPane.validate();
		  Color bg = getBackground();
		  Color fg = getForeground();


		  if (menubar != null) {
				setColors(menubar, bg, fg);
				menubar.repaint();
			}
	  }
	}

	protected void fireMenuBarChanged(JMenuBar menubar) {
		for (int i = 0; i < menuBarChangeListeners.size(); i++) {
			MenuBarChangeListener l = menuBarChangeListeners.elementAt(i);

			l.menuBarChanged(menubar);
		}
	}

	protected JMenuBar getViewButtonMenuBar() {
		// The bar is cached after first creation. If either flag is off it is never created and
		// null is returned.
		if (hasmenubar && hasbuttonmenubar && (viewButtonMenuBar == null)) {
			viewButtonMenuBar = createViewButtonMenuBar();
		}

		return viewButtonMenuBar;
	}

	protected JMenuBar createViewButtonMenuBar() {
		// guiModule is used as the lock, so it must be non-null here.
		synchronized(guiModule) {
  		return guiModule.getViewButtonMenuBar();
		}
	}

	@Override
	public void makeHelpMenu(Container menu, boolean popup, Object target) {
		guiModule.populateHelpMenu(menu);
	}

	private boolean canDockWindowSketcher() {
		if (applet == null) {
			return false;
		}

		if (!isInJMSketch()) {
			return false;
		}

		Dimension sz = applet.getSize();

		// Docking needs a JMSketch applet of at least 400 by 300 pixels.
		boolean b = (sz.width >= 400) && (sz.height >= 300);

		return b;
	}

	private boolean isInJMSketch() {
		if (applet == null) {
			return false;
		}
		// The class names are compared exactly, so subclasses of these applets do not match.
		return applet.getClass().getName().equals("beldetia.marvin.applet.JMSketch") ||
			applet.getClass().getName().equals("beldetia.marvin.applet.JMSketchLaunch");
	}
}
