/*
 * Exposes a chemical sketch editor as an applet with a scriptable API: each public method reads or
 * changes the structure, selection, atoms, properties, scale or images shown in the SketchPanel.
 * Nearly every public method hands its work to enqueueForPrivilegedProcessing. The call names a
 * method, gives the object to run it on, a value of the expected result type, and then type and
 * argument pairs. The named method is either a private worker here whose name ends in 0, or a
 * method of the molecule, panel or save-image tool itself. createGUI builds the panel that every
 * other method reaches through getPanel, so it must run before them.
 */
package beldetia.marvin.applet;

import beldetia.formats.MolExporter;
import beldetia.marvin.common.AtomSelectionHandler;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.CleanCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;
import beldetia.marvin.sketch.tool.RectangleSelectSM;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.AtomProperty;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.util.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

/** Marvin Sketch Applet. */
public class JMSketch extends AbstractMarvinApplet implements JMSketchIface {


	private static final long serialVersionUID = 1730033855087513440L;
	
	/**
	 * Created on first use by getAtomSelectionHandler and shared by all selection calls;
	 * transient, so Java serialization skips it and a deserialized applet builds it again.
	 */
	private transient AtomSelectionHandler atomSelectionHandler = null;

	/**
	 * Set on the first start; only later starts refresh scrollbars and repaint, because the first
	 * layout is already done by createGUI.
	 */
	private boolean alreadyStarted = false;

	protected void createGUI() {
		setPanel(new SketchPanel(getAppletInBrowser(), 2, getAppletInBrowser().getRootPane(), getSettingsForApplet()));
		getPanel().init();
		// The debug parameter is decoded with EncodingUtil.decodeJs before parsing, so a value
		// that is not an integer after decoding throws NumberFormatException out of createGUI.
		if (getParameter("debug") != null)
			debug = Integer.parseInt(EncodingUtil.decodeJs(getParameter("debug")));
		getPanel().startPreload();
		getPanel().init();
		getPanel().startstop(false);
		getPanel().setScrollbars();
		repaint();
	}

	public void start() { 
		super.start();
		if (alreadyStarted) {
			getPanel().setScrollbars();
			repaint();
		}
		else
			alreadyStarted = true;
	}

	protected SketchPanel getPanel() {
		// Cast is valid only because createGUI stores a SketchPanel through setPanel; calling any
		// accessor before createGUI fails.
		return (SketchPanel)this.panel;
	}

	protected Molecule getMolInPanel() {
		return getPanel().getEditor().getMol();
	}

	protected MDocument getDocInPanel() {
		return getPanel().getEditor().getMol().getDocument();
	}

	/** 
	 * Returns  <code>true</code> if the current molecule is empty,
	 * <code>false</code> otherwise.  
	 */
	public boolean isEmpty() { 
		// Boolean.TRUE is passed as the typed value, and the actual test is done by isEmpty0 on
		// this applet.
		return enqueueForPrivilegedProcessing("isEmpty0", this,
				Boolean.TRUE).booleanValue();
	}

	/**
	 *  Returns <code>true</code> if both the molecule and its document are
	 *  missing or empty. Returns <code>false</code> otherwise.
	 */
	private boolean isEmpty0() { 
		// Both checks must pass: a molecule with no atoms whose document still holds other objects
		// gives false.
		return ((getMolInPanel() == null 
					|| getMolInPanel().isEmpty()) 
				&& (getDocInPanel() == null 
					|| getDocInPanel().isEmpty()));
	}

	
	/** 
	 * Returns the given structure representation of the selected atoms.
	 */
	public String getSelectedMol(String fmt) { 
		// The fmt string is passed on with String.class so the worker can be found by its
		// parameter types.
		return  enqueueForPrivilegedProcessing("getSelectedMol0", this, "", 
				String.class, fmt);
	}
	
	private String getSelectedMol0(String fmt) { 
		String s = null;
		try {
            SelectionMolecule sm = getPanel().getEditor().getSelectionDoc().getMainMoleculeGraph();
            // newInstance gives an empty molecule of the same class as the editor's molecule, into
            // which the selection graph is fused so it can be exported as a whole molecule.
            Molecule m = (Molecule)getPanel().getEditor().getMol().newInstance();
            m.fuse(sm);
            s = MolExporter.exportToFormat(m, fmt);
        } catch (SecurityException sex) { 
        	// Security failures go to the panel's error display instead of the console; in both
        	// catch paths s stays null and null is returned.
        	getPanel().getErrorDisplay().firewallError(sex, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		return s; 
	}


	/** 
	 * Returns the given representation of the current molecule.
	 */
	public String getMol(String fmt) { 
		// Here the target is the current molecule itself, so its own toFormat method builds the
		// result, with no worker in this class.
		return enqueueForPrivilegedProcessing(
				"toFormat", getMolInPanel(), "",
				String.class, fmt);
	}

	/** Returns the binary image of the current molecule as a string. */
	public String getMolImage(String fmt) { 
		try { 
			// The worker's byte array is turned into a String as UTF-8; if that charset were
			// unsupported the caller gets an empty string.
			return new String(
					 enqueueForPrivilegedProcessing("getMolImage0", 
                	 	this, new byte[0], String.class, fmt), "UTF-8");
		} catch (UnsupportedEncodingException e) { 
			return "";
		}
	}

	private byte[] getMolImage0(String fmt) throws UnsupportedEncodingException { 
		try { 
			return getPanel().toBinFormat(fmt, 0);
		} catch (IOException e) { 
			// An IOException while rendering yields an empty array, which the caller turns into an
			// empty string.
			return new byte[0];
		}
	}

	public String[] getMolFrags(String fmt) { 
		return enqueueForPrivilegedProcessing("getMolFrags0", this,
				new String[0], String.class, fmt);
	}

	/** Returns disconnected fragments of the current molecule. */
	private String[] getMolFrags0(String fmt) { 
		// Fragments are found on a clone that carries its document, so the displayed molecule is
		// not the object split up.
		Molecule mol = getMolInPanel().cloneMoleculeWithDocument();
		Molecule[] frags = mol.findFrags(mol.getClass(), 1);
		String[] retval = new String[frags.length];
		for (int i=0; i<frags.length; i++) { 
			try {
				retval[i] = MolExporter.exportToFormat(frags[i], fmt);
			} catch (IOException e) {
				// A failed export leaves a message in that slot, so the array length always equals
				// the fragment count; with three fragments and a failure on the second, index 1
				// holds "Unable to export fragment No.:1".
				retval[i] = "Unable to export fragment No.:" + i;
			}
		}
		return retval;
	}

	/** Returns the number of disconnected fragments of the current molecule. */
	public int getDisconnectedFragmentsCount() { 
		// The Integer 0 gives the result type; intValue unboxes whatever the queue returns.
		return (enqueueForPrivilegedProcessing(
				"getDisconnectedFragmentsCount0", this, 
				new Integer(0))).intValue();
	}

	private int getDisconnectedFragmentsCount0() { 
		return getMolInPanel().getFragCount(1);
	}

	/** Property getter. */
	public String getMolProperty(String key) { 
		return enqueueForPrivilegedProcessing(
				"getProperty", getMolInPanel(), "",
				String.class, key);
	}

	/** Property setter. */
	public void setMolProperty(String key, String value) { 
		enqueueForPrivilegedProcessing(
				"setProperty", getMolInPanel(), null,
				String.class, key, String.class, value);
	}

	/** Number of molecule properties. */
	public int getMolPropertyCount() { 
		return (enqueueForPrivilegedProcessing(
				"getPropertyCount", getMolInPanel(), 
				new Integer(0))).intValue();
	}

	/** Key of the molecule property by index. */
	public String getMolPropertyKey(int i) { 
		// The index is boxed into an Integer because arguments travel as objects paired with their
		// classes.
		return enqueueForPrivilegedProcessing(
				"getMolPropertyKey0", this, "",
				Integer.class, new Integer(i));
	}

	private String getMolPropertyKey0(Integer i) { 
		return getMolInPanel().getPropertyKey(i.intValue());
	}

	/** Number of atoms. */
	public int getAtomCount() { 
		return (enqueueForPrivilegedProcessing(
				"getAtomCount", getMolInPanel(), 
				new Integer(0))).intValue();
	}

	/**
	 *  Returns <code>true</code> if the atom is selected.
	 *  Returns <code>false</code> if the atom exists but not selected.
	 */
	public boolean isAtomSelected(int i) { 
		return (enqueueForPrivilegedProcessing(
				"isAtomSelected0", this, Boolean.TRUE,
				Integer.class, new Integer(i))).booleanValue();
	}

	private boolean isAtomSelected0(Integer i) { 
		// getAtom is called with the raw index, so the caller must pass a valid atom index.
		return getMolInPanel().getAtom(i.intValue()).isSelected();
	}

	/** Selects/deselects all atoms. */
	public void selectAllAtoms(boolean v) { 
		// Reuses the single-atom worker with -2 in place of an atom index; how -2 is treated is up
		// to AtomSelectionHandler.selectAtom.
		enqueueForPrivilegedProcessing("selectAtom0", this, null,
				Integer.class, new Integer(-2), Boolean.class, v? Boolean.TRUE : Boolean.FALSE);
	}

	/** Atom selector. */
	public void selectAtom(int atom, boolean v) { 
		enqueueForPrivilegedProcessing("selectAtom0", this, null,
				Integer.class, new Integer(atom), Boolean.class, v? Boolean.TRUE : Boolean.FALSE);
	}

	private void selectAtom0(Integer atom, Boolean v) { 
		// The handler is created lazily and then kept, so every call shares one instance.
		AtomSelectionHandler h = getAtomSelectionHandler();
		h.selectAtom(atom.intValue(), v.booleanValue());
		// apply runs against the union of all molecule graphs, so the index counts atoms across
		// the whole document rather than one fragment; repaint then shows the new selection.
		h.apply(getPanel().getEditor().getMol().getGraphUnion());
		repaint();
	}

	public void setAtomAlias(int i, String alias) { 
		enqueueForPrivilegedProcessing("setAtomAlias0", this, null,
				Integer.class, new Integer(i), String.class, alias);
	}

	private void setAtomAlias0(Integer i, String alias) { 
		// The alias is set directly on the atom at that index, followed by a repaint so the label
		// appears at once.
		getMolInPanel().getAtom(i.intValue()).setAliasstr(alias);
		repaint();
	}

	public String getAtomAlias(int i) { 
		return enqueueForPrivilegedProcessing("getAtomAlias0", this, "",
				Integer.class, new Integer(i));
	}

	private String getAtomAlias0(Integer i) { 
		return getMolInPanel().getAtom(i.intValue()).getAliasstr();
	}

	public void setAtomExtraLabel(int i, String label) { 
		enqueueForPrivilegedProcessing("setAtomExtraLabel0", this, null,
				Integer.class, new Integer(i), String.class, label);
	}

	private void setAtomExtraLabel0(Integer i, String label) { 
		getMolInPanel().getAtom(i.intValue()).setExtraLabel(label);
		repaint();
	}

	public String getAtomExtraLabel(int i) {
		return enqueueForPrivilegedProcessing("getAtomExtraLabel0", this, "",
				Integer.class, new Integer(i));
	}

	private String getAtomExtraLabel0(Integer i) { 
		return getMolInPanel().getAtom(i.intValue()).getExtraLabel();
	}

	/** Mass of the current molecule. */
	public double getMolMass() { 
		return (enqueueForPrivilegedProcessing(
				"getMass", getMolInPanel(), new Double(0.0))).doubleValue();
	}

	/** Exact mass of the current molecule. */
	public double getMolExactMass() { 
		return (enqueueForPrivilegedProcessing(
				"getExactMass", getMolInPanel(), new Double(0.0))).doubleValue();
	}

	/** Formula of the current molecule. */
	public String getMolFormula() { 
		return enqueueForPrivilegedProcessing(
				"getFormula", getMolInPanel(), "");
	}

	/** Evaluates given expression on the current molecule. */
	public String evaluateChemicalTerms(String expression) { 
		// The molecule is fetched on the calling side and passed as an argument, so the expression
		// is evaluated on the molecule current at call time.
		return enqueueForPrivilegedProcessing(
				"evaluateChemicalTerms0", this, "",
				String.class, expression, Molecule.class, getMolInPanel());
	}

	protected String evaluateChemicalTerms0(String expression, Molecule mol) { 
		// Delegates to the superclass; the override gives the enqueued name a method declared in
		// this class.
		return super.evaluateChemicalTerms0(expression, mol);
	}

	/** Sets given structure as current molecule. */
	public void setMol(String s) { 
		setMol(s, null);
	}

	/** Sets given structure as current molecule with given parameters. */
	public void setMol(String s, String opts) {
		// A null opts from the one-argument overload is passed straight on to the panel.
		enqueueForPrivilegedProcessing("setMol0", this, null,
				String.class, s, String.class, opts);
	}

    private void setMol0(String str, String opts) {
        // An empty or missing input loads an empty MOL block instead
        String s = str;
        if (str == null || str.equals("")) {
            s = "\n  Marvin  07140517162D          \n\n  0  0  0  0  0  0            999 V2000\nM  END\n";
        }
        getPanel().setMol(s, opts);
    }

	/** Returns the given representation of the selected pieces. */
	public String getPiece(String fmt) {
		return enqueueForPrivilegedProcessing(
				"toFormat", getPanel().getPiece(), "",
				String.class, fmt);
	}

	/** Sets structure as selected pieces. */
	public void setPiece(String s) {
		enqueueForPrivilegedProcessing("setPiece0", this, null, String.class, s);
	}

	private void setPiece0(String s) { 
		// Loads the text through the panel's loader with an empty second argument and the given
		// numeric flag value.
		getPanel().startLoader(s, "", 131072L, false);
	}

	/**
	 *  Posts an image in the given format. If <code>where</code> is
	 *  `file', the query `?where=file' is appended to the image show URL first.
	 */
	public void postImage(String fmt, String where) { 
		enqueueForPrivilegedProcessing("postImage0", this, null,
				String.class, fmt, String.class, where);
	}

	private void postImage0(String fmt, String where) { 
		// where must not be null, since equals is called on it.
		if (where.equals("file")) { 
			URL defGetURL = getPanel().getSaveImageTool().getImageShowURL();
			try { 
				// The tool's URL is replaced, not copied, so the appended query stays on the
				// save-image tool after this call.
				getPanel().getSaveImageTool().setImageShowURL(
						new URL(defGetURL.toString() + "?where=file"));
			} catch (MalformedURLException e) { 
				e.printStackTrace();
			}
		}
		// Builds a synthetic action command from the upper-cased format, so "png" becomes
		// "postimgPNG", and lets the panel's actionPerformed handle it like any other command.
		ActionEvent ev = new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "postimg" + StringUtil.toUpperCase(fmt));
		getPanel().actionPerformed(ev);
	}

	/** Undoes the last change. */
	public void undo() {
		enqueueForPrivilegedProcessing("undo", getPanel(), null);
	}

	/** Redoes the last change. */
	public void redo() {
		enqueueForPrivilegedProcessing("redo", getPanel(), null);
	}

	/** Performs structure cleaning in 2D. */
	public void clean2D() { 
		// The CleanCommand and its parameters are built before enqueueing; only its execution goes
		// through the queue, and the 2 selects two-dimensional cleaning.
		enqueueForPrivilegedProcessing("excecute", getPanel(), null,
				CallableSketchCommand.class, 
				new CleanCommand(CleanCommandParameters.createCleanParameters(getPanel(), 2, true)));
	}

	/** Performs structure cleaning in 3D. */
	public void clean3D() { 
		// Same as clean2D except for dimension 3.
		enqueueForPrivilegedProcessing("excecute", getPanel(), null,
				CallableSketchCommand.class,
				new CleanCommand(CleanCommandParameters.createCleanParameters(getPanel(), 3, true)));
	}

	/** Url to return the image to. */
	public String getImageShowURL() { 
		URL url = enqueueForPrivilegedProcessing("getImageShowURL", getPanel().getSaveImageTool(), 
				(URL)null);
		// A missing URL is reported as an empty string, never null.
		return url != null ? url.toString() : "";
	}

	public void setAutoScale(boolean as) { 
		enqueueForPrivilegedProcessing("setAutoScale0", this, null,
				Boolean.class, as ? Boolean.TRUE : Boolean.FALSE);
	}

	private void setAutoScale0(Boolean as) { 
		getPanel().setAutoScale(as.booleanValue());
	}

	public void setAutoCheckStructure(boolean as) { 
		// Unlike the other setters here, this calls the panel directly without
		// enqueueForPrivilegedProcessing.
		getPanel().setAutoCheckStructure(as);
	}

	public boolean getAutoScale() { 
		return (enqueueForPrivilegedProcessing(
				"getAutoScale", getPanel(), Boolean.TRUE)).booleanValue();
	}

	/** Returns the scale of the viewed representation as is. */
	public synchronized double getScale() { 
		// synchronized on the applet, so getScale, setScale, setScale0 and hasValenceError do not
		// run at once on the same instance.
		return (enqueueForPrivilegedProcessing(
				"getScale", getPanel(), new Double(0.0))).doubleValue();
	}

	/** Sets the scale of the viewed representation. */
	public synchronized void setScale(double m) { 
		// The double is passed with no class before it, unlike the other enqueued calls here.
		enqueueForPrivilegedProcessing("setScale0", this, null, m);
	}

	private synchronized void setScale0(Double m) { 
		getPanel().setScale(m.doubleValue());
	}

	public synchronized boolean hasValenceError() { 
		return (enqueueForPrivilegedProcessing
				("hasValenceError", getMolInPanel(), Boolean.TRUE)).booleanValue();
	}
	
	public void mouseReleased(final MouseEvent ev) { 
		enqueueForPrivilegedProcessing("mouseReleased0", this, null, MouseEvent.class, ev);
	}

	private void mouseReleased0(MouseEvent ev) { 
		Object target = ev.getSource();
		// Only releases on MolButton sources are handled; other sources return immediately.
		if (!(target instanceof MolButton)) return;
		final MolButton b = (MolButton)target;
		if ((b == getPanel().getMButton())) { 
			// The window-mode change is deferred with invokeLater so it runs on the Swing event
			// dispatch thread after the current event is done, reading the button's selected state
			// at that time.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { 
					getPanel().setWinmode(b.isSelected());
					b.mouseExited(null);
				}
			});
		}
	}

	/** Atom selection handler. */
	private AtomSelectionHandler getAtomSelectionHandler() {
		if (atomSelectionHandler == null) {
			// Subclass whose apply switches the editor to rectangle selection and then adds atom k
			// of the union graph to the selection or removes it from the selection graphs.
			atomSelectionHandler = new AtomSelectionHandler() {
				/** Atom selector. */
				public void apply(MoleculeGraph mol, int k, boolean v) {
					MolEditor ed = getPanel().getEditor();
					RectangleSelectSM sm = new RectangleSelectSM(ed, getPanel());
					// Switching to a RectangleSelectSM first puts the editor in selection mode
					// before the selection document is changed.
					getPanel().setSketchMode(sm,false, false, false, true);
					MoleculeGraph u = ed.getMol().getGraphUnion();
					MoleculeGraph smol = ed.getSelectionDoc().getMainMoleculeGraph();
					try {
						MolAtom a = u.getAtom(k);
						if (v) 
							MoleculeRelatedUtilities.selectAtom(a, smol);
						else {
							// Deselecting needs two steps: removing the atom from the selection
							// graphs and clearing its own selected flag.
							ed.getSelectionDoc().removeAtomFromGraphs(a);
							a.setSelected(false);
						}
					} catch (ArrayIndexOutOfBoundsException ie) {}
				}
			};
		}
		return atomSelectionHandler;
	}

	/** Returns the symbol of the atom. */
	public String getAtomSymbol(int atomNum) { 
		return enqueueForPrivilegedProcessing(
				"getAtomSymbol0", this, "",
				Integer.class, new Integer(atomNum));
	}

	private String getAtomSymbol0(Integer atomNum) { 
		// Reads the symbol of the atom at that index in the current molecule; the index must be
		// valid.
		return getMolInPanel().getAtom(atomNum.intValue()).getSymbol();
	}

	/** Returns the valence property of the atom. */
	public int getAtomValenceProperty(int atomNum) { 
		return (enqueueForPrivilegedProcessing(
				"getAtomValenceProperty0", this, new Integer(0),
				Integer.class, new Integer(atomNum))).intValue();
	}

	private int getAtomValenceProperty0(Integer atomNum) { 
		return getMolInPanel().getAtom(atomNum.intValue()).getValenceProp();
	}

	/** Sets a new value of the valence property of the atom. */
	public void setAtomValenceProperty(int atomNum, int value) { 
		enqueueForPrivilegedProcessing(
				"setAtomValenceProperty0", this, new Integer(0),
				Integer.class, new Integer(atomNum), Integer.class, new Integer(value));
	}

	private void setAtomValenceProperty0(Integer atomNum, Integer value) { 
		getMolInPanel().getAtom(atomNum.intValue()).setValenceProp(value.intValue());
	}

	/** Returns the charge of the atom. */
	public int getAtomCharge(int atomNum) { 
		return (enqueueForPrivilegedProcessing(
				"getAtomCharge0", this, new Integer(0),
				Integer.class, new Integer(atomNum))).intValue();
	}

	private int getAtomCharge0(Integer atomNum) { 
		return getMolInPanel().getAtom(atomNum.intValue()).getCharge();
	}

	/** Sets the charge to the atom. */
	public void setAtomCharge(int atomNum, int chg) { 
		enqueueForPrivilegedProcessing(
				"setAtomCharge0", this, new Integer(0),
				Integer.class, new Integer(atomNum), Integer.class, new Integer(chg));
	}

	private void setAtomCharge0(Integer atomNum, Integer chg) { 
		getMolInPanel().getAtom(atomNum.intValue()).setCharge(chg.intValue());
	}

	/** Returns the radical state of the atom. */
	public int getAtomRadicalState(int atomNum) { 
		return (enqueueForPrivilegedProcessing(
				"getAtomRadicalState0", this, new Integer(0),
				Integer.class, new Integer(atomNum))).intValue();
	}

	private int getAtomRadicalState0(Integer atomNum) { 
		// The radical value is an enum-like object from getRadicalValue, turned into an int with
		// getIntValue; setAtomRadicalState0 maps back with forIntValue.
		return getMolInPanel().getAtom(atomNum.intValue()).getRadicalValue().getIntValue();
	}

	/** Sets the radical state of the atom. */
	public void setAtomRadicalState(int atomNum, int radState) { 
		enqueueForPrivilegedProcessing("setAtomRadicalState0", this, new Integer(0), 
				Integer.class, new Integer(atomNum), Integer.class, new Integer(radState));
	}

	private void setAtomRadicalState0(Integer atomNum, Integer radState) { 
		// forIntValue turns the int back into an AtomProperty.Radical, so a value read by
		// getAtomRadicalState can be written back unchanged.
		getMolInPanel().getAtom(atomNum.intValue()).
			setRadicalValue(AtomProperty.Radical.forIntValue(radState.intValue()));
	}
	
	/**
	 * Sets flag that indicates whether stereo labels use absolute or relative 
	 * numbering.
	 */
	public void setAbsoluteStereoFlag(boolean stereoFlag) {
		// Boolean.valueOf boxes the flag; the Integer 0 is only the value handed in with the call.
		enqueueForPrivilegedProcessing("setAbsoluteStereoFlag0", this, 
				new Integer(0), Boolean.class, Boolean.valueOf(stereoFlag));
	}

	/**
	 * Sets flag that indicates whether stereo labels use absolute or relative 
	 * numbering.
	 */
	private void setAbsoluteStereoFlag0(Boolean stereoFlag) {
		// The flag is set on the current molecule.
		getMolInPanel().setAbsStereo(stereoFlag.booleanValue());
	}

}
