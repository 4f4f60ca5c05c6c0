package beldetia.marvin.util;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.MarvinOLETransfer;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MDoubleProp;
import beldetia.util.ImageExportUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Swing panel that embeds an MSketchPane for OLE hosting. Every molecule getter and setter runs
 * under a single-permit semaphore, so at most one of them touches the sketch at a time.
 */
public class MarvinOLEPanel extends JPanel implements OLEEmbeddable {

    private static final long serialVersionUID = -6975415959061110410L;
    /**
     * used for debugging with external application (e. g. Wordpad)
     */
    private static boolean DEBUG = false;

    /**
     * Marvin OLE specific resource static map
     */
    private static Map<String, History> histories = new HashMap<String, History>();

    private String emfExportOptions = null;

    /**
     * Core components of the panel: MSketch.
     */
    private MSketchPane msketch;
    /**
     * SketchPanel of the MSketch
     */
    private SketchPanel sketchPanel;

    /**
     * Logger based on java.util.logging.Logger class.
     */
    private Logger log;

    /**
     * Semaphore used to synchronize setMolecule and getMolecule methods
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * this boolean field is the indicator of importer exceptions
     */
    private boolean importExceptionCaught = false;

    /**
     * This constructor instantiates OLE based SketchPanel.
     * 
     */
    public MarvinOLEPanel() {
        // The GUI license environment is set before any Marvin component is built.
        LicenseHandler.getInstance()
                .setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        this.log = ClipboardHandler.getLog();
        this.log.info("Instantiating MarvinOLEPanel object.");
        // Permanent OLE is disabled before the clipboard's permanent resources are started.
        // release() is what frees those resources again.
        MarvinOLETransfer.disablePermanentOLE();
        ClipboardHandler.startPermanentResources();
        try {
            this.log.fine("Setting LookAndFeel to: "
                    + UIManager.getSystemLookAndFeelClassName());
            // A failure to apply the system look and feel is only logged, and construction
            // continues with the current look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            this.log.fine("LookAndFeel has been set to:"
                    + UIManager.getLookAndFeel().getName());
        }
        catch (Exception e) {
            this.log.throwing("MarvinOLEPanel", "MarvinOLEPanel", e);
        }
        init();
        this.log.info("MarvinOLEPanel object instantiated.");
    }

    /**
     * initializes the panel.
     */
    private void init() {
        this.log.info("Initializing MarvinOLEPanel.");
        this.log.fine("Loading UserSettings.");
        UserSettings settings = new UserSettings();
        this.log.fine("UserSettings loaded.");
        this.log.fine("Constructing MsketchPane.");
        this.msketch = new MSketchPane(settings);
        this.log.fine("MSketchPane constructed.");
        // The cast assumes the pane's mol panel is a SketchPanel. The toolbar getters below depend
        // on that.
        this.sketchPanel = (SketchPanel) this.msketch.getMolPanel();
        this.log.fine("SketchPanel recieved from pane.");
        this.log.fine("Setting layout for MarvinOLEPanel");
        setLayout(new BorderLayout());
        add(this.sketchPanel, BorderLayout.CENTER);
        this.log.fine("Layout has been set, SketchPanel added to MarvinOLEPanel.");
        // Toolbars are fixed in place so they cannot be dragged out of the host's embedded frame.
        getLeftToolBar().setFloatable(false);
        getTopToolBar().setFloatable(false);
        getBottomToolBar().setFloatable(false);
        getRightToolBar().setFloatable(false);
        this.log.fine("Toolbars are not floatable from now on.");
        this.log.fine("MarvinOLEPanel initialized.");
    }

    /**
     * Closes the static permanent resources of OLE.
     */
    public void release() {
        ClipboardHandler.releasePermanentResources();
    }

    // -- OLEEmbeddable --- --- --- --- --- --- --- ---
    // -- OLEEmbeddable --- --- --- --- --- --- --- ---
    // -- OLEEmbeddable --- --- --- --- --- --- --- ---
    // -- OLEEmbeddable --- --- --- --- --- --- --- ---
    // -- OLEEmbeddable --- --- --- --- --- --- --- ---

    /**
     * {@inheritDoc}
     */
    public Component getSketch() {
        this.log.info("Request for inner SketchPanel object for MarvinOLEPanel.");
        return this.sketchPanel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JToolBar getBottomToolBar() {
        this.log.info("Request for bottom toolbar object for MarvinOLEPanel.");
        // Toolbars are looked up by name in the sketch panel. A name the panel does not know would
        // make init's setFloatable calls fail.
        return this.sketchPanel.getToolbar("mytemplates");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JToolBar getLeftToolBar() {
        this.log.info("Request for left toolbar object for MarvinOLEPanel.");
        return this.sketchPanel.getToolbar("tools");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuBar getMainMenuBar() {
        this.log.info("Request for main menubar object for MarvinOLEPanel.");
        return this.msketch.getJMenuBar();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JToolBar getRightToolBar() {
        this.log.info("Request for right toolbar object for MarvinOLEPanel.");
        return this.sketchPanel.getToolbar("atoms");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JToolBar getTopToolBar() {
        this.log.info("Request for top toolbar object for MarvinOLEPanel.");
        return this.sketchPanel.getToolbar("general");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void repaintAll() {
        this.log.info("Enque a repaint all request into EDT.");
        // The repaint is always queued on the EDT, even when called from it, so it is safe to call
        // from an OLE host thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MarvinOLEPanel.this.log
                        .info("Run a repaint call for the MarvinOLEPanel components in EDT.");
                MarvinOLEPanel.this.invalidate();
                MarvinOLEPanel.this.sketchPanel.repaint();
                getTopToolBar().repaint();
                getBottomToolBar().repaint();
                getLeftToolBar().repaint();
                getRightToolBar().repaint();
                getMainMenuBar().repaint();
                MarvinOLEPanel.this.log
                        .info("Repaint called for components in MarvinOLEPanel.");
            }
        });
        this.log.info("Repaint all request enqued.");
    }

    // -- OLEEmbeddable --- --- --- --- --- ---
    // --- Molecule operatgions and Marvin OLE specific methods below here ---
    // -- OLEEmbeddable --- --- --- --- --- ---

    /**
     * Answers the query about EMF export options this panel uses at the moment.
     * 
     * @return EMF export options string used by emf manager. For example: <br>
     *         
     *         <code>&lt;width="80" height="120"&gt;&lt;timage=true&gt;&lt;delayed&gt;</code>
     * 
     */
    public String getEMFExportOptions() {
        this.log.info("Request for EMF export options of MarvinOLEPanel. Returning: "
                + this.emfExportOptions);
        return this.emfExportOptions;
    }

    /**
     * Set an EMF export opytions string to this MarvinOLEPanel object.
     * 
     * @param options
     *            EMF export options string
     */
    public void setEMFExportOptions(String options) {
        this.log.info("Setting EMF export options of MarvinOLEPanel to: "
                + options);
        this.emfExportOptions = options;
    }

    /**
     * Answers molecule source in MOL format from the MarvinOLEPanel's Molecule.
     * 
     * @return Molecule source as a string in MOL format
     */
    public String getMOL() {
        this.log.info("Request for the Molecule in MarvinOLEPanel in \"mol\" format.");
        // If the wait is interrupted, the semaphore was never taken, so the method returns null
        // without releasing it.
        if (!acquireSempahore()) {
            return null;
        }
        String molstr = null;
        try {
            molstr = MolExporter.exportToFormat(this.msketch.getMol()
                    .getDocument(), "mol");
        }
        catch (IOException e) {
            this.log.throwing("MarvinOLEPanel", "getMOL", e);
        }
        // The release is not in a finally block. A runtime exception from the export would leave
        // the permit held and block every later getter and setter.
        releaseSemaphor();
        this.log.fine("Returning Molecule source:" + molstr);
        return molstr;
    }

    /**
     * Answers molecule source in SMILES format from the MarvinOLEPanel's
     * Molecule.
     * 
     * @return Molecule source as a string in SMILES format
     */
    public String getSmiles() {
        this.log.info("Request for the Molecule in MarvinOLEPanel in \"smiles\" format.");
        if (!acquireSempahore()) {
            return null;
        }
        String molstr = null;
        try {
            molstr = MolExporter.exportToFormat(this.msketch.getMol()
                    .getDocument(), "smiles");
        }
        catch (IOException e) {
            this.log.throwing("MarvinOLEPanel", "getSmiles", e);
        }
        releaseSemaphor();
        this.log.fine("Returning Molecule source:" + molstr);
        return molstr;
    }

    /**
     * Answers molecule source in xml based Marvin format from the
     * MarvinOLEPanel's Molecule.
     * 
     * Saves some global gui properties.
     * 
     * @return Molecule source as a string in MRV format
     */
    public String getMRV() {
        this.log.info("Request for the Molecule in MarvinOLEPanel in \"mrv\" format.");
        if (!acquireSempahore()) {
            return null;
        }
        this.log.fine("Set up SketchPanel inside MarvinOLEPanel to export GUI properties into mrv.");
        // The save-GUI-properties flag is forced on only for this export, so the mrv carries the
        // panel's view settings. The caller's value is restored afterwards.
        boolean tmp = this.msketch.getMolPanel()
                .getSaveGlobalGUIProperties();
        this.msketch.getMolPanel().setSaveGlobalGUIProperties(true);

        StringBuilder molstr = new StringBuilder();

        this.log.fine("Exporter has been set up.");
        try {
            MrvExport cv = (MrvExport) MFileFormatUtil
                    .createExportModule("mrv");
            cv.setGlobalGUIProperties(this.msketch.getMolPanel()
                    .getGlobalGUIProperties());
            molstr.append((String) cv.open("mrv"));
            final Molecule mol = this.msketch.getMol();
            // The scale written into the document has the display-resolution correction removed,
            // so the stored value does not depend on the screen it was edited on. This changes the
            // document's "scale" property in place, not a copy.
            if (mol.getDocument() != null) {
                /*
                 * the actual scale has Display Resolution correction for
                 * display so we must remove the correction to put into the mrv
                 */
                mol.getDocument()
                        .properties()
                        .set(
                                "scale",
                                new MDoubleProp(
                                        MolPainterCommon
                                                .removeResolutionCorrectionFromScale(this.msketch
                                                        .getScale())));
            }
            molstr.append((String) cv.convert(mol));
            // If any step throws MolExportException, the partly built text, possibly just the
            // opening, is still returned.
            molstr.append((String) cv.close());
        }
        catch (MolExportException e) {
            this.log.throwing("MarvinOLEPanel", "getMRV", e);
        }
        this.log.fine("Set back the original behaviour for SketchPanel regarding GUI property saving.");
        this.msketch.getMolPanel().setSaveGlobalGUIProperties(tmp);
        releaseSemaphor();
        this.log.fine("Returning Molecule source:" + molstr);
        return molstr.toString();
    }

    /**
     * Answers molecule source in Skc format from the MarvinOLEPanel's Molecule.
     * 
     * @return Molecule source as a byte array in Skc format
     */
    public byte[] getSkc() {
        this.log.info("Request for the Molecule in MarvinOLEPanel in \"skc\" format.");
        if (!acquireSempahore()) {
            return null;
        }
        byte[] molsrc = null;
        try {
            molsrc = MolExporter.exportToBinFormat(this.msketch.getMol()
                    .getDocument(), "skc");
        }
        catch (IOException e) {
            this.log.throwing("MarvinOLEPanel", "getSkc", e);
        }
        // A failed or null export becomes an empty array, so callers never receive null unless the
        // wait for the semaphore was interrupted.
        if (molsrc == null) {
            molsrc = new byte[0];
        }
        releaseSemaphor();
        this.log.fine("Returning Molecule source:" + molsrc);
        return molsrc;
    }

    /**
     * Answers molecule source in cdx format from the MarvinOLEPanel's Molecule.
     * 
     * @return Molecule source as a byte array in cdx format
     */
    public byte[] getCdx() {
        this.log.info("Request for the Molecule in MarvinOLEPanel in \"cdx\" format.");
        if (!acquireSempahore()) {
            return null;
        }
        byte[] molsrc = null;
        try {
            molsrc = MolExporter.exportToBinFormat(this.msketch.getMol()
                    .getDocument(), "cdx");
        }
        catch (IOException e) {
            this.log.throwing("MarvinOLEPanel", "getCdx", e);
        }
        if (molsrc == null) {
            molsrc = new byte[0];
        }
        releaseSemaphor();
        this.log.fine("Returning Molecule source:" + molsrc);
        return molsrc;
    }

    /**
     * Sets the Molecule in the MarvinOLEPanel from the given source.
     * 
     * @param src
     *            Molecule source as a string in xml based marvin format
     */
    public void setMRV(String src) {
        // The "default" id makes every id-less setter share one history entry in the static map.
        setMRV(src, "default");
    }

    /**
     * Sets the Molecule in the MarvinOLEPanel from the given source.
     * 
     * @param src
     *            Molecule source as a string in MOL format
     */
    public void setMOL(String src) {
        setMOL(src, "default");
    }

    /**
     * Sets the Molecule in the MarvinOLEPanel from the given source.
     * 
     * @param src
     *            Molecule source as a string in SMILES format
     */
    public void setSmiles(String src) {
        setSmiles(src, "default");
    }

    /**
     * Sets the Molecule in the MarvinOLEPanel from the given source. The string
     * will be converted to a byte array with the platform's default charset.
     * 
     * @param src
     *            Molecule source as a string in given format
     * @param id
     *            the identifier for history
     * @param format
     *            Molecule format
     */
    private void setMolecule(String src, String id, String format) {
        // String.getBytes() uses the platform default charset, so non-ASCII characters in text
        // sources depend on the host locale. A null src throws here.
        setMolecule(src.getBytes(), id, format);
    }

    /**
     * Sets the Molecule in the MarvinOLEPanel from the given source.
     * 
     * @param src
     *            Molecule source as a byte array in given format
     * @param id
     *            the identifier for history
     * @param format
     *            Molecule format
     */
    private void setMolecule(final byte[] src, final String id,
            final String format) {
        // The source is decoded back to a String only for the log message. Because the message is
        // built eagerly, a null src throws here, before the semaphore is taken.
        this.log.info("Setting molecule on MarvinOLEPanel. Id:" + id
                + " format:" + format + " molecule source" + new String(src));
        // The flag is reset under the semaphore, before the import runs. Unless the wait is
        // interrupted, the import has finished by the time setMolecule returns.
        // On the EDT the semaphore is taken and released inline. Off the EDT the caller waits
        // while the EDT takes the semaphore and runs the import, so the EDT never waits for a
        // permit held by a thread that is itself waiting for the EDT.
        if (SwingUtilities.isEventDispatchThread()) {
            if (!acquireSempahore()) {
                return;
            }
            this.importExceptionCaught = false;
            setMoleculeImpl(src, id, format);
            releaseSemaphor();
        }
        else {
            this.log
                    .info("Enque Molecule setting to EDT because setMolecule were not called from EDT.");
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        if (!acquireSempahore()) {
                            return;
                        }
                        MarvinOLEPanel.this.importExceptionCaught = false;
                        setMoleculeImpl(src, id, format);
                        releaseSemaphor();
                    }
                });
            }
            catch (InterruptedException e) {
                this.log.throwing("MarvinOLEPanel", "setMolecule", e);
                Thread.currentThread().interrupt();
            }
            catch (InvocationTargetException e) {
                this.log.throwing("MarvinOLEPanel", "setMolecule", e);
            }
        }
    }

    /**
     * Implementation of setting molecule. This method assumes it is called in
     * EDT.
     * 
     * @param src
     *            Molecule source as a byte array in given format
     * @param id
     *            the identifier for history
     * @param format
     *            Molecule format
     */
    private void setMoleculeImpl(final byte[] src, final String id,
            final String format) {
        // A null source leaves the current molecule and history untouched.
        if (src == null) {
            this.log.fine("Molecule source is null, we are ready.");
            return;
        }
        // Histories are static and keyed by id, so two panels that use the same id share one
        // History object. While an existing history is reattached, historizing is switched off so
        // that loading the stored molecule is not recorded as an undo step.
        if (histories.get(id) != null) {
            this.log.fine("Setting history information for SketchPanel.");
            this.sketchPanel.setHistory(histories.get(id));
            this.sketchPanel.getEditor().setHistorizeEnabled(false);
            this.log
                    .fine("History information set, HistorizeEnabled false for this Molecule setting.");
        }
        else {
            this.log.fine("Create history information for panel.");
            History h = new History();
            this.log.fine("Setting new empty history for panel.");
            this.sketchPanel.setHistory(h);
            this.log.fine("Store histroy in own cache.");
            histories.put(id, h);
        }

        Molecule mol = null;
        MolImporter importer = null;
        try {
            this.log.fine("Importing molecule source: " + new String(src));
            importer = new MolImporter(new ByteArrayInputStream(src), format);

            mol = importer.read();
            MPropertyContainer props = importer.getGlobalProperties();
            if (props != null) {
                this.log.fine("Set GUI properties on the panel.");
                this.sketchPanel.setGlobalGUIProperties(props);
            }
            // Sources with fewer than 2 dimensions, such as SMILES, carry no coordinates. They are
            // given a 2D layout before display.
            if (mol.getDim() < 2) {
                this.log
                        .fine("Molecule dimension count is less than 2, cleaning the Molecule.");
                Cleaner.clean(mol, 2, null);
                this.log.fine("Molecule cleaned.");
            }
        }
        catch (MolFormatException e) {
            this.importExceptionCaught = true;
            this.log.throwing("MarvinOLEPanel", "setMoleculeImpl", e);
        }
        catch (java.io.IOException e) {
            this.importExceptionCaught = true;
            this.log.throwing("MarvinOLEPanel", "setMoleculeImpl", e);
        }
        finally {
            if (importer != null) {
                try {
                    importer.close();
                }
                catch (IOException e) {
                    this.importExceptionCaught = true;
                    this.log.throwing("MarvinOLEPanel", "setMoleculeImpl", e);
                }
            }
        }
        this.log.fine("Setting molecule on MSketch");
        // The zoom-factor setting is forced on only for the duration of setMol, so the scale
        // stored in the source is applied, and the user's setting is then restored. If setMol
        // throws, the old value is not restored.
        UserSettings us = this.msketch.getUserSettings();
        boolean old = us.getSaveLoadZoomFactorToMRV();
        us.setSaveLoadZoomFactorToMRV(true);
        // If the import failed, mol is still null here and null is passed to setMol.
        this.msketch.setMol(mol);
        us.setSaveLoadZoomFactorToMRV(old);
        this.log.fine("Molecule has been set.");
        // Historizing is turned back on in a later EDT event rather than here. That lets any
        // events queued by setMol run while recording is still off.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MarvinOLEPanel.this.log.fine("Setting HistorizeEnabled back to true.");
                MarvinOLEPanel.this.sketchPanel.getEditor().setHistorizeEnabled(
                        true);
            }
        });
    }

    /**
     * Sets the Molecule in the MarvinOLEPanel from the given source.
     * 
     * @param src
     *            Molecule source as a string in xml based Marvin format
     * @param id
     *            the identifier for history
     */
    public void setMRV(String src, String id) {
        setMolecule(src, id, "mrv");
    }

    /**
     * Sets the Molecule in the MarvinOLEPanel from the given source.
     * 
     * @param src
     *            Molecule source as a string in MOL format
     * @param id
     *            the identifier for history
     */
    public void setMOL(String src, String id) {
        setMolecule(src, id, "mol");
    }

    /**
     * Sets the Molecule in the MarvinOLEPanel from the given source.
     * 
     * @param src
     *            Molecule source as a string in SMILES format
     * @param id
     *            the identifier for history
     */
    public void setSmiles(String src, String id) {
        setMolecule(src, id, "smiles");
    }

    /**
     * Sets the Molecule in the MarvinOLEPanel from the given source.
     * 
     * @param src
     *            Molecule source as a byte array in SKC format
     * @param id
     *            the identifier for history
     * @return <code>false</code> if the importing failed
     */
    public boolean setSkc(byte[] src, String id) {
        // The caller's array is copied, so the import, which may run on the EDT, reads its own
        // copy.
        byte[] copyOfSrc = new byte[src.length];
        System.arraycopy(src, 0, copyOfSrc, 0, src.length);
        setMolecule(copyOfSrc, id, "skc");
        // The return value reflects the import unless the wait for the EDT was interrupted.
        return !this.importExceptionCaught;
    }

    /**
     * Sets the Molecule in the MarvinOLEPanel from the given source.
     * 
     * @param src
     *            Molecule source as a byte array in cdx format
     * @param id
     *            the identifier for history
     * @return <code>false</code> if the importing failed
     */
    public boolean setCdx(byte[] src, String id) {
        byte[] copyOfSrc = new byte[src.length];
        System.arraycopy(src, 0, copyOfSrc, 0, src.length);
        setMolecule(copyOfSrc, id, "cdx");
        return !this.importExceptionCaught;
    }

    /**
     * Centralizes the image of the Molecule in the main part of the
     * MolPanel(the view port).
     */
    public void centralizeMoleculeDisplay() {
        this.log.info("Try to move the Molecule into the center of the ViewPort.");
        this.sketchPanel.centralizeMoleculeDisplay();
    }

    /**
     * Answers the image of the Molecule in EMF format.
     * 
     * @param width
     *            the desired pixel width(0 means autosize, depends on Molecule)
     * @param height
     *            the desired pixel height(0 means autosize, depends on Molecule)
     * @return EMF stream as a byte array
     */
    public byte[] getEMF(int width, int height) {
        this.log.info("Request for the Molecule in MarvinOLEPanel in \"emf\" format.");
        if (!acquireSempahore()) {
            return null;
        }
        byte[] result = null;
        // Explicit EMF options set through setEMFExportOptions take precedence. The width and
        // height arguments are used only when no options are set or the options are blank.
        String params = "";
        if (this.emfExportOptions == null
                || this.emfExportOptions.trim().isEmpty()) {
            params = getParamsToExporter(width, height);
        }
        else {
            params = this.emfExportOptions;
        }
        try {
            result = createEMFStream(params);
        }
        catch (MolExportException e) {
            this.log.throwing("MarvinOLEPanel", "getEMF", e);
            // Export failures are shown to the user in a modal dialog while the semaphore is still
            // held.
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
        catch (IllegalArgumentException e) {
            this.log.throwing("MarvinOLEPanel", "getEMF", e);
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
        catch (java.io.IOException ex) {
            this.log.throwing("MarvinOLEPanel", "getEMF", ex);
            JOptionPane.showMessageDialog(null, ex.getMessage());
        }
        if (result == null) {
            this.log.fine("Result is null, returning empty byte[]");
            result = new byte[0];
        }
        // When DEBUG is set, every EMF is also written to oleexit.emf in the working directory,
        // overwriting the previous file.
        if (DEBUG) {
            this.log.fine("Debugging is active, saving emf stream to oleexit.emf inside:"
                    + System.getProperty("user.dir") + " directory.");
            // Used for debugging with external application (e.g. Wordpad)
            try {
                FileOutputStream fout = new FileOutputStream("oleexit.emf");
                fout.write(result);
                fout.close();
            }
            catch (IOException ioex) {
                this.log.throwing("MarvinOLEPanel", "getEMF", ioex);
                System.err.println("Cannot write into oleexit.emf");
            }
        }
        releaseSemaphor();
        this.log.info("Returning emf as a byte array.");
        return result;
    }

    /**
     * Acquire the Semaphore which is responsible for synchronize convertion and
     * set methods.
     * 
     * @return <t>true</t> if acquire is succesfully done.
     */
    private boolean acquireSempahore() {
        try {
            this.log
                    .fine("Acquiring semaphore responsible for synchronization of molecule getter and setter methods.");
            this.semaphore.acquire();
            this.log.fine("Semaphor acquired.");
        }
        catch (InterruptedException e1) {
            // The interrupt is swallowed and the thread's interrupt status is not restored.
            // Callers see only a false result.
            this.log.fine("Acquiring semaphore interrupted.");
            return false;
        }
        return true;
    }

    /**
     * Release the Semaphore(must be called if <t>acquireSempahore</t> returned
     * with <t>true</t>).
     */
    private void releaseSemaphor() {
        this.log
                .fine("Releasing semaphore responsible for synchronization of molecule getter and setter methods.");
        // Only call this after a true result from acquireSempahore. An extra release would raise
        // the permit count above 1 and allow two operations to run at once.
        this.semaphore.release();
        this.log.fine("Semaphore released.");
    }

    /**
     * Creates the EMF stream from the Molecule which has the given parameters
     * set.
     * 
     * @param params
     *            exporter parameters
     * @throws MolExportException
     *             when exporting of the image is failed
     * @throws IOException
     *             when exporting of the image is failed
     * @return the EMF stream as a byte array
     */
    private byte[] createEMFStream(final String params)
            throws MolExportException, IOException {
        this.log
                .info("Starting to create EMF format representation with the following options string:"
                        + params);
        MolExporter exporter = null;
        byte[] res = null;
        this.log.fine("Getting Molecule from MSketch");
        Molecule m = this.msketch.getMol();
        int n = m.getAtomCount();
        this.log.fine("Unselecting atoms.");
        // The sketch's own molecule is modified in place: all atoms are deselected so that
        // selection highlighting does not appear in the image. The user's selection is lost.
        for (int i = 0; i < n; i++) {
            m.getAtom(i).setSelected(false);
        }
        this.log.fine("Export molecule to MRV format.");
        String mrvSource = MolExporter.exportToFormat(m, "mrv");
        this.log.fine("Creating EMF from MRV.");
        res = ImageExportUtil.createEMF(mrvSource, params);
        // A null result from ImageExportUtil.createEMF triggers a second export through
        // MolExporter with the same parameter string.
        if (res == null) { // fall back to the old way
            this.log
                    .fine("New emf generator returned null, fallback to freehep.");
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                this.log.fine("Exporting with freehep.");
                exporter = new MolExporter(stream, params);
                exporter.write(m);
                // If this close succeeds, the finally block closes the exporter a second time.
                // Exceptions from that second close are only logged.
                exporter.close();
                this.log
                        .fine("Exporting with freehep is ready, creating byte array from the returned stream.");
                res = stream.toByteArray();
            }
            finally {
                if (exporter != null) {
                    try {
                        this.log
                                .fine("Closing exporter, if there was a failure, exeption has been thrown.");
                        exporter.close();
                    }
                    catch (MolExportException e) {
                        MarvinLogger.getMarvinLogger().fine("MolExport exception was thrown in MarvinOLEPanel");
                    }
                    catch (IOException e) {
                        MarvinLogger.getMarvinLogger().fine("IOException was thrown in MarvinOLEPanel");
                    }
                }
            }
        }
        this.log.fine("Returning result of EMF creation.");
        return res;
    }

    /**
     * Creates exporter parameter string for the exportation of the gived Image.
     * 
     * @param w
     *            the desired pixel width(0 means autosize, depends on Molecule)
     * @param h
     *            the desired pixel height(0 means autosize, depends on Molecule)
     * @return the parameter string
     */
    private String getParamsToExporter(int w, int h) {
        this.log
                .info("Creating parameters to image export. Image metrics: width:"
                        + w + " height:" + h);
        // GUI-property saving is switched on while the export settings are gathered, then restored
        // before the parameter string is built.
        boolean tmp = this.msketch.getUserSettings()
                .getSaveGUIPropertiesInMRV();
        this.msketch.getUserSettings().setSaveGUIPropertiesInMRV(true);
        Rectangle r;
        // The given size is used only when both width and height are positive. If either is 0 or
        // negative, the size comes from the painter's bounds for the current document.
        if (w > 0 && h > 0) {
            r = new Rectangle(w, h);
        }
        else {
            r = this.sketchPanel.getEditor().getPainter().getBoundsFor(
                    this.msketch.getMol().getDocument());
        }
        this.log.fine("Merging various properties to one Property object.");
        // A copy of the user settings is used so that the imageScale override does not leak into
        // the sketch's live settings.
        UserSettings us = new UserSettings(this.msketch.getUserSettings());
        us.setProperty("imageScale", String
                .valueOf(((SketchPanel) this.msketch.getMolPanel()).getScale()));
        Properties settings = ImageExportUtil.mergeProperties(us,
                this.msketch.getMolPanel().getGlobalGUIProperties(), r);
        // The background is always transparent, whatever the user settings say.
        settings.setProperty("transbg", "true");
        this.msketch.getUserSettings().setSaveGUIPropertiesInMRV(tmp);
        this.log
                .fine("Creating parameter string for exporter.");
        String result = ImageExportUtil.createImageExporterParameter(settings,
                "emf:ole,", this.msketch.getMol().getDocument());
        this.log.fine("ExporterParameters generated: " + result);
        return result;
    }
}
