package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.Fit;
import beldetia.marvin.common.swing.modules.IntegerDialog;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.CleanCommand;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;
import beldetia.marvin.sketch.swing.modules.AbbrevGroupsDialogFactoryImpl;
import beldetia.marvin.sketch.swing.modules.DocumentSettings;
import beldetia.marvin.sketch.swing.modules.FormatDialog;
import beldetia.marvin.sketch.swing.modules.FormatMoleculeDialog;
import beldetia.marvin.sketch.swing.modules.GenericGroupsDialog;
import beldetia.marvin.sketch.swing.modules.GenericsDialogFactoryImpl;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.sketch.swing.modules.RlogicDialog;
import beldetia.marvin.sketch.swing.modules.RlogicDialogBuilder;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.uif.AtomPropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.bond.uif.BondPropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.uif.MoleculePropertyEditorDialog;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.util.ImageExportUtil;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;
import beldetia.util.storage.ProgressAdapter;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

/**
 * The SketchPanel is the GUI of Sketch. It holds the current tools, half of the
 * menu and much more.
 *
 * @see beldetia.marvin.sketch.MolEditor
 */
@SuppressWarnings("serial")
public class SketchPanel extends MolPanel implements AdjustmentListener, ComponentListener, WindowListener, ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {

	/** The Constant RESOURCES. */
	public static final ResourceBundle RESOURCES;

	/** The sketch canvas. */
	private SketchCanvas sketchCanvas = null;

	/** The keyboard input. */
	private transient KeyboardInput keyboardInput;

	/** The rlogic dialog. */
	private RlogicDialog rlogicDialog = null;

	/** The Constant PASTE. */
	private static int PASTE = 0;

	/** The Constant COPY_DEFAULT. */
	private static int COPY_DEFAULT = 1;

	/** The Constant COPY_AS_SMILES. */
	private static int COPY_AS_SMILES = 2;

	/** The Constant COPY_OLE. */
	private static int COPY_OLE = 4;

	/** The current tool. */
	private EditorTool currentTool;

	/** The configuration save timer. */
	private Timer configurationSaveTimer;

	/**
	 * Stays null unless set elsewhere; loadAbbrevGroups and doAbbrevGroups then skip all storage
	 * work.
	 */
	private AbbrevGroupStorage abbrevgroupStorage = null;


	private void showFormatDialog(SelectionMolecule molForFormat, MObject[] objs) {
		beginHourglass();
		try {
			final FormatDialog formatDialog = new FormatDialog(this, objs, molForFormat);
			formatDialog.show();
			repaint();
		} finally {
			endHourglass();
		}
	}

	/**
	 * Shows the format molecule dialog.
	 */
	public void doFormatMolecule() {
		// Without a selection the dialog gets a null target.
		showFormatMoleculeDialog(getEditor().hasSelection() ? (SelectionMolecule) getEditor().getSelectionDoc().getMainMoleculeGraph() : null);
	}

	/**
	 * Shows the FormatMoleculeDialog for a molecule.
	 *
	 * @param target
	 *          the molecule to show properties for
	 */
	public void showFormatMoleculeDialog(final SelectionMolecule target) {
		beginHourglass();
		try {
			final FormatMoleculeDialog formatMoleculeDialog = new FormatMoleculeDialog(this, target);
			formatMoleculeDialog.show();
			repaint();
		} finally {
			endHourglass();
		}
	}

	/**
	 * Shows an AtomPropertyEditorDialog for an atom.
	 *
	 * @param target
	 *          the atom to show properties for
	 */
	public void showAtomPropertyEditorDialog(final MolAtom target) {
		final PropertyEditorDialog aped = new AtomPropertyEditorDialog(this, target);
		aped.showDialog();
		repaint();
		// Adds an undo step only when the dialog reports that something changed.
		if (aped.needHistorize()) {
			getEditor().historize(true);
		}
	}

	/**
	 * Shows a BondPropertyEditorDialog for a bond.
	 *
	 * @param target
	 *          the bond to show properties for
	 */
	public void showBondPropertyEditorDialog(final MolBond target) {
		final PropertyEditorDialog bped = new BondPropertyEditorDialog(this, target);
		bped.showDialog();
		repaint();
		if (bped.needHistorize()) {
			getEditor().historize(true);
		}
	}

	/**
	 * Shows a MoleculePropertyEditorDialog for a molecule.
	 *
	 * @param target
	 *          the molecule to show properties for
	 */
	public void showMoleculePropertyEditorDialog(final Molecule target) {
		final PropertyEditorDialog mped = new MoleculePropertyEditorDialog(this, target);
		mped.showDialog();
		repaint();
		if (mped.needHistorize()) {
			getEditor().historize(true);
		}
	}

	/**
	 * Map atoms.
	 *
	 * @param method
	 *          the method
	 */
	public void doMapAtoms(final int method) {
		beginHourglass();
		try {
			getEditor().edit(method);
			getEditor().edit(25);
			getCanvas().repaint();
			fireChangeEvent();
		} catch (final SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
			return;
		} finally {
			endHourglass();
		}
	}

	/**
	 * Unmap atoms.
	 */
	public void doUnmapAtoms() {
		beginHourglass();
		try {
			getEditor().edit(26);
			getCanvas().repaint();
			fireChangeEvent();
		} catch (final SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
			return;
		} finally {
			endHourglass();
		}
	}

	/**
	 * Shows the Rlogic dialog, and lets the user edit the R-logic.
	 */
	public void doRlogic() {
		final MolEditor med = getEditor();

		beginHourglass();
		try {
			// The dialog is built once and reused; later calls only hand it the current molecule.
			if (rlogicDialog == null) {
				rlogicDialog = RlogicDialogBuilder.buildRlogicDialog(this, med.getMol());
			} else {
				rlogicDialog.setMol(med.getMol());
			}
			rlogicDialog.show();
		} finally {
			endHourglass();
		}
	}

	/**
	 * Opens MarvinView.
	 */
	public void doOpenMView() {
		// false opens the 2D view; doOpenMView3D passes true.
		setMarvinViewVisible(false);
	}

	/**
	 * Opens MarvinView in 3D.
	 */
	public void doOpenMView3D() {
		setMarvinViewVisible(true);
	}

	/**
	 * Opens the MarvinSpace applet/application.
	 */
	@Override
	public void doOpenMSpace() {
		try {
			openMSpace();
		} catch (final Throwable th) {
			getErrorDisplay().error("Error opening MarvinSpace", th);
		}
	}

	/**
	 * Shows the document properties.
	 */
	public void doDocumentSettings() {
		final MolEditor med = getEditor();

		beginHourglass();
		try {
			final DocumentSettings documentSettings = new DocumentSettings(this, sketchCanvas, med.getDocument());
			documentSettings.show();
		} finally {
			endHourglass();
		}
	}

	/**
	 * Fits the document to the view.
	 */
	public void doFitPageWidth() {
		fitPageWidth();
	}

	/**
	 * Fits the document to the view.
	 */
	public void doFitPageHeight() {
		fitPageHeight();
	}

	/**
	 * Fits the document to the view.
	 */
	public void doFitPage() {
		fitPage(getEditor().getDocument().getPageSettings());
	}

	/**
	 * Go the previous page.
	 */
	public void doPreviousPage() {
		final MolEditor med = getEditor();
		previousPage(med.getDocument().getPageSettings());
	}

	/**
	 * Go the next page.
	 */
	public void doNextPage() {
		final MolEditor med = getEditor();
		nextPage(med.getDocument().getPageSettings());
	}

	/**
	 * Go the first page.
	 */
	public void doFirstPage() {
		final MolEditor med = getEditor();
		firstPage(med.getDocument().getPageSettings());
	}

	/**
	 * Go the last page.
	 */
	public void doLastPage() {
		final MolEditor med = getEditor();
		lastPage(med.getDocument().getPageSettings());
	}

	/**
	 * Shows a dialog that gets the page number.
	 */
	public void doGoToPageFromMenu() {
		final MolEditor med = getEditor();
		final IntegerDialog intDialog = new IntegerDialog();
		intDialog.setDocument(med.getDocument());
		intDialog.setSketchPanel(this);
		intDialog.show();
	}

	/**
	 * Shows the fit dialog.
	 */
	public void doFit() {
		final Fit fit = new Fit(this);
		fit.show();
	}

	/**
	 * Sets this panel either to detached or attached mode.
	 *
	 * @param s
	 *          true to set detached mode, otherwise false to set attached mode.
	 */
	public void doSetDetachMode(final boolean s) {
		// The whole attach/detach switch runs under the panel lock, with setDetached0 last, after
		// layout and menu repaint.
		synchronized (getMolPanelLock()) {
			setWinmode(s);
			setButtonmode(s);
			final Container p = getParent();
			if (p != null) {
				p.validate();
			}
			if (applet != null) {
				final JMenuBar menuBar = applet.getJMenuBar();
				if (menuBar != null) {
					menuBar.repaint();
				}
			}
			setDetached0(s);
		}
	}

	/**
	 * Sets whether the toolbar (top) is visible or not.
	 *
	 * @param visible
	 *          the new toolbar (top) visible
	 */
	public void doSetToolbarVisible(final boolean visible) {
		setToolbarVisible(visible);

	}

	/**
	 * Tells whether the given selection transform mode (0: move, 1: transform,
	 * 2: 3D rotation, -1: none) can be used on the current selection.
	 */
	public boolean isSelectionTransformModeEnabled(final int mode) {
		// With no selection, every mode, including -1, is reported as disabled.
		if (!getEditor().hasSelection()) {
			return false;
		}
		final int npts = MoleculeRelatedUtilities.getSelectedPointCount(getEditor().getSelectionDoc());
		final int selectedNoStructureLabelCount = NoStructure.getAllFromDocument(getEditor().getSelectionDoc()).size();
		// Move mode needs a selected point or a selected NoStructure label; modes 1 and 2 need at
		// least two points.
		if (mode == 0) {
			getEditor().pntAB(true);
			return npts > 0 || selectedNoStructureLabelCount > 0;
		} else if (mode == 1) {
			return npts > 1 && getEditor().canTransformStructure();
		} else if (mode == 2) {
			return npts > 1 && getEditor().can3DRotateStructure();
		} else if (mode == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the move mode of the current tool to a selection transform mode.
	 */
	public int getSelectionTransformMode() {
		// Inverse of doSetSelectionMove: move modes 1, 2, 3 give selection modes 0, 1, 2, and
		// anything else gives -1.
		if (currentTool.getMoveMode() == 1) {
			return 0;
		} else if (currentTool.getMoveMode() == 2) {
			return 1;
		} else if (currentTool.getMoveMode() == 3) {
			return 2;
		} else {
			return -1;
		}
	}

	/**
	 * Sets the editor move mode that belongs to the given selection transform mode.
	 */
	public void doSetSelectionMove(final int i) {
		final int moveMode;
		if (i == 0) {
			moveMode = 1;
		} else {
			if (i == 1) {
				moveMode = 2;
			} else if (i == 2) {
				moveMode = 3;
			} else if (i == -1) {
				moveMode = 0;
			} else {
				// An unknown selection mode leaves the move mode untouched and fires no event.
				return;
			}
		}
		resetMoveMode();
		// The second argument is false only when turning moving off (mode 0).
		getEditor().setMoveMode(moveMode, moveMode != 0);
		sketchCanvas.repaint();
		fireChangeEvent(new SketchChangeEvent(this, 4));
	}

	public boolean isRotation3DTransformModeEnabled(final int mode) {
		// Mode 4 is allowed even with no selection; every other mode requires that 3D rotation of
		// the selection is enabled.
		if (mode == 4) {
			return true;
		}
		if (!isSelectionTransformModeEnabled(2)) {
			return false;
		}
		if (mode == 5) {
			// Mode 5 also needs at least two selected points and a selection that can(3D) rotate
			// as a group.
			return MoleculeRelatedUtilities.getSelectedPointCount(getEditor().getSelectionDoc()) > 1 && can3DRotateGroup();
		} else {
			return true;
		}
	}

	public boolean can3DRotateGroup() {
		if (!getEditor().hasSelection()) {
			return false;
		}
		final MoleculeGraph sel = getEditor().getSelectionDoc().getMainMoleculeGraph();
		final int fragCount = sel.getFragCount(1);
		// A selection spread over more than one fragment cannot be rotated as a group.
		if (fragCount > 1) {
			return false;
		}

		final List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getEditor().getSelectionDoc());
		final int na = al.size();
		// An axis can be formed only from one or two join atoms; zero or more than two rejects the
		// group.
		return na == 1 || na == 2;
	}

	public int getRotation3DTransformMode() {
		if (getEditor().get3DRotationMode() == 0) {
			return 0;
		} else if (getEditor().get3DRotationMode() == 1) {
			return 1;
		} else if (getEditor().get3DRotationMode() == 2) {
			return 2;
		} else if (getEditor().get3DRotationMode() == 3) {
			return 3;
		} else if (getEditor().get3DRotationMode() == 4) {
			return 4;
		} else if (getEditor().get3DRotationMode() == 5) {
			return 5;
		} else {
			return -1;
		}
	}

	public void doSetSelection3DRotationMode(final int mode) {
		if (!isRotation3DTransformModeEnabled(mode)) {
			return;
		}
		final int rot3DMode;
		if (mode == 0) {
			rot3DMode = 0;
			// The user is told how many join atoms define the axis; for more than two,
			// showAxisChooserModeInformation shows nothing.
			showAxisChooserModeInformation(MoleculeRelatedUtilities.getStructureJoinAtoms(getEditor().getSelectionDoc()).size());
		} else if (mode == 1) {
			rot3DMode = 1;
		} else if (mode == 2) {
			rot3DMode = 2;
		} else if (mode == 3) {
			rot3DMode = 3;
		} else if (mode == 4) {
			rot3DMode = 4;
		} else if (mode == 5) {
			// A result of -1 from setRotationAxisPoint sends the user to the axis chooser; if that
			// dialog is canceled or no parent window exists, rot3DMode becomes -1 and 3D rotation
			// is switched off below.
			final int nb = getEditor().setRotationAxisPoint();
			if (nb == -1) {
				rot3DMode = showAxisChooserDialog();
			} else {
				rot3DMode = 5;
			}
		} else if (mode == -1) {
			rot3DMode = -1;
		} else {
			return;
		}

		resetMoveMode();
		// 3D rotation maps to editor move mode 3, which getSelectionTransformMode reports as
		// selection mode 2; rot3DMode -1 clears the move mode to 0 instead.
		getEditor().setMoveMode(rot3DMode != -1 ? 3 : 0, rot3DMode != -1);
		getEditor().set3DRotationMode(rot3DMode, rot3DMode != -1);
		sketchCanvas.repaint();
		fireChangeEvent(new SketchChangeEvent(this, 6));
	}

	private void showAxisChooserModeInformation(final int na) {
		// Counts other than 0, 1 or 2 show no message.
		if (na == 0) {
			JOptionPane.showMessageDialog(this, "There is no joining atom in the selected part, therefor no axis is defined for the rotation.\nPlease define axis by selecting two atoms!");
		} else if (na == 1) {
			JOptionPane.showMessageDialog(this, "There is one joining atom in the selected part, this is going to be the first point of the axis of the rotation.\nPlease define the second point of the axis by selecting an atom!");
		} else if (na == 2) {
			JOptionPane.showMessageDialog(this, "There are two joining atoms in the selected part, these are going to be the axis of the rotation.\nPlease start the rotation!");
		}

	}

	/**
	 * Lets the user choose a 3D rotation mode.
	 *
	 * @return the chosen mode, or -1 if the dialog was canceled or not shown
	 */
	private int showAxisChooserDialog() {
		final String message = RESOURCES.getString("rotate.axischooser.message");
		final String title = RESOURCES.getString("rotate.axischooser.title");
		// Only modes 0 to 4 are offered; mode 5 is what triggered this dialog.
		final int[] rotmodes = new int[] { 0, 1, 2, 3, 4 };
		final List<String> options = new ArrayList<String>();
		for (final int rotmode : rotmodes) {
			// Each option is inserted at an index equal to its mode, so rotmodes must stay 0, 1,
			// 2, ... with no gaps, or add(int, E) throws IndexOutOfBoundsException; this keeps the
			// radio index equal to the rotation mode.
			options.add(rotmode, RESOURCES.getString("rotate.axischooser.optionName." + rotmode));
		}
		AbstractDialog dialog = null;
		// A parent dialog is preferred over a parent frame as the owner; with neither, no dialog
		// is shown and -1 is returned.
		if (getParentDialog() != null) {
			dialog = new RadioChooserDialog(message, options, getParentDialog(), title, true);
		} else if (getParentFrame() != null) {
			dialog = new RadioChooserDialog(message, options, getParentFrame(), title, true);
		}
		if (dialog != null) {
			dialog.open();
			if (!dialog.isCanceled()) {
				// Valid as a rotation mode only because option i was built from rotmode i; mode 5
				// is never offered here.
				return ((RadioChooserDialog) dialog).getSelectedIndex();
			}
		}
		return -1;
	}

	@Override
	public void doSource() {
		doSource(false);
	}

	public void doSourcename() {
		doSource(true);
	}

	private void doSource(final boolean naming) {
		final MolEditor med = getEditor();

		beginHourglass();
		try {
			// The naming flag is the only difference between doSource and doSourcename.
			editSource(med.getDocument(), 0, med.getPainter(), naming);
		} catch (final SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
			return;
		} finally {
			endHourglass();
		}
	}

	/**
	 * Copies the selection to the system clipboard.
	 */
	@Override
	public void doCopy() {
		beginHourglass();
		try {
			clipboardOp(COPY_DEFAULT);
		} catch (final SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
			return;
		} finally {
			endHourglass();
		}
	}

	/**
	 * Copies the selection to the system clipboard as smiles string.
	 */
	@Override
	public void doCopySMILES() {
		beginHourglass();
		try {
			clipboardOp(COPY_AS_SMILES);
		} catch (final SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
			return;
		} finally {
			endHourglass();
		}
	}

	/**
	 * Copies the selection to the system clipboard as OLE object.
	 */
	@Override
	public void doCopyAs() {
		beginHourglass();
		try {
			clipboardOp(COPY_OLE);
		} catch (final SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
			return;
		} finally {
			endHourglass();
		}
	}

	/**
	 * Pastes the clipboard content onto the sketch canvas.
	 */
	@Override
	public void doPaste() {
		beginHourglass();
		try {
			// Must be evaluated before the paste, because the paste fills the molecule and the
			// check would then always be false.
			final boolean adjustScale = needsAdjustScale();
			clipboardOp(PASTE);
			if (adjustScale) {
				adjustScale();
			}
		} catch (final SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
			return;
		} finally {
			endHourglass();
		}
	}

	/**
	 * Checks whether the scale has to be adjusted after pasting.
	 *
	 * @return true if the editor has no molecule or an empty one
	 */
	private boolean needsAdjustScale() {
		// True for a missing molecule as well as an empty one.
		return getEditor().getMol() == null || getEditor().getMol().isEmpty();
	}

	/**
	 * Adjusts the scale so that the pasted molecule fits in the pane.
	 */
	private void adjustScale() {
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				// Documents with R-groups keep their current scale, and no scale is saved to
				// history for them.
				if (getEditor().getMol() instanceof RgMoleculeGraphIface) {
					if (((RgMoleculeGraphIface) getEditor().getMol()).getRgroupCount() > 0) {
						return;
					}
				}
				final Rectangle bounds = getEditor().getPainter().getBoundsFor(getEditor().getDocument());
				final Dimension screen = sketchCanvas.getSize();
				// Only zooms out when the painted bounds exceed the canvas; a small paste keeps
				// the current scale, but the scale is still saved to history.
				if (bounds.width > screen.width || bounds.height > screen.height) {
					autoScale();
				}
				getEditor().saveScaleToHistory(getScale());
			}
		};
		// Off the event thread the work is only queued, so it may run after doPaste has already
		// ended the hourglass.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Regenerates bonds.
	 */
	@Override
	public void doRegenBonds() {
		regenBonds(0);
	}

	/**
	 * Cleans the molecule in the given dimension.
	 *
	 * @param dim
	 *          the dimension of the cleaning
	 */
	@Override
	public void doClean(final int dim) {
		final CleanCommandParameters cleanParameters = CleanCommandParameters.createCleanParameters(this, dim, true);
		final CleanCommand cmd = new CleanCommand(cleanParameters);
		execute(cmd);
	}

	/**
	 * Cleans the wedge bonds of the molecule in 2D.
	 */
	@Override
	public void doClean2dWedgeBonds() {
		final Molecule m = getMol();
		clean2dWedgeBonds(0, m);
	}

	/**
	 * Resets the painter, the canvas and the scroll position.
	 */
	@Override
	public void doResetView() {
		final MolEditor med = getEditor();
		final MDocument document = med.getDocument();

		// The selected page is captured before the painter and canvas are reset, then restored
		// between the two fitPage calls so the view ends on the same page.
		int selectedPage = 0;
		if (med.isMultipageEnabled()) {
			selectedPage = document.getPageSettings().getSelectedPage();
		}
		final MolPainter painter = med.getPainter();
		painter.resetMolPainter();

		resetCanvas();
		// Re-applies the current tool to the reset canvas.
		setTool(currentTool, false, false);

		setScrlpos(false);
		setScrollbars();

		if (med.isMultipageEnabled()) {
			fitPage(document.getPageSettings());
			document.getPageSettings().setSelectedPage(selectedPage);
			fitPage(document.getPageSettings());
		}
	}

	/**
	 * Saves the document in an image file.
	 */
	@Override
	public void doSaveImage() {
		try {
			if (showSaveImageFileChooser()) {
				saveImage(0);
			}
		} catch (final OutOfMemoryError ome) {
			getErrorDisplay().error("The JVM has run out of memory. Try to lower scale.", ome);
		} catch (final Exception e) {
			getErrorDisplay().error(e);
		}
	}

	@Override
	protected Molecule getMolForImage(final int cellindex) {
		return getMol();
	}

	/**
	 * Merges the user settings and the global gui properties. Used for saving
	 * image.
	 *
	 * @param cellindex
	 *          the cellindex
	 * @return a new instance of Properties
	 */
	@Override
	protected Properties getMergedProperties(final int cellindex) {
		final Rectangle r = getCanvas().getPainter().getBoundsFor(getMol().getDocument());
		// The global GUI property flag is forced on only while the properties are merged, then set
		// back to its previous value.
		final boolean tmp = getSaveGlobalGUIProperties();

		setSaveGlobalGUIProperties(true);

		final UserSettings us = new UserSettings(getUserSettings());
		// The painter's current scale and margin go into the image settings, so the image matches
		// what is shown on screen.
		us.setProperty("imageScale", String.valueOf(getCanvas().getPainter().getScale()));
		us.setProperty("marginSize", String.valueOf(getCanvas().getPainter().getCommon().getMarginSize()));

		final Properties p = ImageExportUtil.mergeProperties(us, getGlobalGUIProperties(), r);

		setSaveGlobalGUIProperties(tmp);

		return p;
	}

	/**
	 * Action for inserting the name of the molecule
	 */
	public void doInsertName() {
		final MDocument doc = getMol().getDocument();
		final int no = doc.getObjectCount();
		MNameTextBox textBox = null;
		// Stops at the first name box, so an existing box is reused and this method adds at most
		// one.
		for (int i = 0; i < no && textBox == null; ++i) {
			final MObject o = doc.getObject(i);
			if (o instanceof MNameTextBox) {
				textBox = (MNameTextBox) o;
			}
		}
		if (textBox == null) {
			textBox = new MNameTextBox();
			textBox.setHorizontalAlignment(1);
			sketchCanvas.getPainter().alignNameBox(null, getEditor().getMol(), textBox);
			doc.addObject(textBox);
		}
		getEditor().updateName(getMol());
		updateNameBox();
		getEditor().historize(false);
		sketchCanvas.repaint();
	}

	/**
	 * Handles menu clicks.
	 *
	 * @param ev
	 *          the ActionEvent
	 */
	@Override
	public void actionPerformed(final ActionEvent ev) {
		beginHourglass();
		try {
			String cmd = ev.getActionCommand();
			// A null action command becomes "" so the startsWith check cannot throw.
			cmd = cmd != null ? cmd : "";
			if (cmd.startsWith("plugin_")) {
				pluginActionPerformed(cmd, 0);
			} else if (ev.getSource() == configurationSaveTimer) {
				savePersonalisation();
			}
		} catch (final SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
			return;
		} finally {
			endHourglass();
		}
	}

	/**
	 * Opens a MarvinSpace window and adds a copy of the molecule to it.
	 *
	 * @throws Exception
	 *           the exception
	 */
	private void openMSpace() throws Exception {
		final CallbackIface msw = loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceFrameViewer");
		final Window mspaceViewer = getMSpaceViewer(msw);
		msw.callback("setSketchPanel", this);
		mspaceViewer.setVisible(true);
		// A clone is handed over, not the editor's own molecule.
		final Molecule mol = getEditor().getMol().clone();
		final Object o = msw.callback("addMoleculeToEmptyCell", mol);
		// The callback reports failure by returning an Exception rather than throwing it; it is
		// rethrown so doOpenMSpace can show it.
		if (o != null && o instanceof Exception) {
			throw (Exception) o;
		}
	}

	public void doGenerics() {
		this.beginHourglass();
		try {
			final DialogFactory<GenericGroupsDialog> df = new GenericsDialogFactoryImpl();
			df.setSketchPanel(this);
			df.showDialog();
		} catch (final SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
			return;
		} finally {
			endHourglass();
		}
	}

	private void loadAbbrevGroups() {
		// Does nothing without a storage or when abbreviation loading is disabled.
		if (abbrevgroupStorage == null || !isAbbrevGroupLoadingEnabled())
			return;

		// If a preload is already running, this waits for it instead of starting a second one.
		if (abbrevgroupStorage.isPreloadingStarted()) {
			try {
				abbrevgroupStorage.joinPreload();
			} catch (final InterruptedException e1) {
			}
		} else {
			final SketchPanel panel = this;
			// The listener is registered before startPreload so the finish event cannot be missed.
			abbrevgroupStorage.addProgressListener(new ProgressAdapter() {
				@Override
				public void progressFinished() {
					// Keyboard input is created here if it does not exist yet, so the groups
					// always have a target.
					if (keyboardInput == null)
						createKeyBoardInput();
					keyboardInput.setAbbrevGroups(abbrevgroupStorage);
					fireChangeEvent(new SketchChangeEvent(panel, 3));
				}
			});
			abbrevgroupStorage.prepareLoading();
			abbrevgroupStorage.startPreload();
		}
	}

	public void doAbbrevGroups() {
		this.beginHourglass();
		try {
			final DialogFactory<AbbrevGroupsDialog> df = new AbbrevGroupsDialogFactoryImpl();
			df.setSketchPanel(this);
			final AbbrevGroupsDialog agd = df.createDialog();
			// Without a storage the dialog opens with no names set.
			if (abbrevgroupStorage != null)
				agd.setNames(abbrevgroupStorage.getAbbreviationNames().toArray(new String[0]));
			agd.open();
		} catch (final SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
			return;
		} finally {
			endHourglass();
		}
	}
}
