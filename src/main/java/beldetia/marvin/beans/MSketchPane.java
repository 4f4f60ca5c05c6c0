package beldetia.marvin.beans;

import beldetia.formats.MolExporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

/**
 * The MarvinSketch JavaBean: the structure editor ({@link SketchPanel}) with its menus and toolbars as
 * one Swing component. Creating it runs the editor's licence check ("Marvin Beans").
 */
public class MSketchPane extends MarvinPane {

    private static final long serialVersionUID = 1L;

    private final SketchPanel sketchPanel;

    /** A sketcher with settings read from the default settings file. */
    public MSketchPane() {
        // Null settings mean a new default set read from the default settings file.
        this(null);
    }

    /**
     * A sketcher using {@code settings} (a new default set when null); panes given the same object share
     * their settings.
     */
    public MSketchPane(UserSettings settings) {
        sketchPanel = new SketchPanel(null, 2, this, settings);
        // Installed before init, so property changes fired during init are already passed on from
        // this pane.
        installMolPanel(sketchPanel);
        // the pane carries the editor's menu bar, and the new one whenever the editor replaces it
        sketchPanel.addMenuBarChangeListener(this::setJMenuBar);
        // Level 0 reads the parameters and builds the GUI, level 1 starts loading.
        sketchPanel.init();
        // Calling init a second time runs the second level; with one call the loading step does
        // not run.
        sketchPanel.init();
        // Takes the menu bar that exists after init, in case init fired no change event for it.
        setJMenuBar(sketchPanel.getCurrentMenuBar());
    }

    @Override
    public MolPanel getMolPanel() {
        return sketchPanel;
    }

    @Override
    public Component getCanvasComponent() {
        return sketchPanel.getCanvas();
    }

    /** The edited structure. */
    public Molecule getMol() {
        return sketchPanel.getMol();
    }

    /**
     * The edited structure as text in a molecule format ({@code "mrv"}, {@code "mol"}, {@code "smiles"}
     * ..., with export options after a colon).
     * @throws IllegalArgumentException if the structure cannot be written in that format
     */
    public String getMol(String format) {
        try {
            return MolExporter.exportToFormat(sketchPanel.getMol(), format);
        } catch (IOException ex) {
            // Bean getters cannot throw checked exceptions, so the IOException is rethrown
            // unchecked with the cause kept.
            throw new IllegalArgumentException("Cannot export to " + format + ": " + ex.getMessage(), ex);
        }
    }

    public void setMol(Molecule mol) {
        sketchPanel.setMol(mol);
    }

    /** Loads a structure given as text in any known format, or as a file name or URL. */
    public void setMol(String s) {
        sketchPanel.setMol(s, null);
    }

    /** Loads a file; {@code opts} are import options (may be null). */
    public void setMol(File f, String opts) {
        sketchPanel.setMol(f, opts);
    }

    /** Shows a whole document (structure and graphics objects). */
    public void setDocument(MDocument doc) {
        sketchPanel.getEditor().setDocument(doc, false);
        // Setting the document does not redraw the panel by itself here, so it is repainted
        // explicitly.
        sketchPanel.repaint();
    }

    /** True when the structure was edited since it was loaded. */
    public boolean isLoadedMolModified() {
        return sketchPanel.getEditor().isDocumentEdited();
    }

    public double getScale() {
        return sketchPanel.getScale();
    }

    /** Forgets the undo history. */
    public void clearHistory() {
        sketchPanel.clearHistory();
    }

    /** Whether closing asks to save an edited structure. */
    public void setConfirmExit(boolean b) {
        sketchPanel.setConfirmExit(b);
    }

    /** Experimental features, for this session only. */
    public void setExperimentalEnabled(boolean b) {
        // Stored as the text "true" or "false".
        getUserSettings().setProperty("experimentalFeatures", String.valueOf(b), false);
    }

    public boolean isExperimentalEnabled() {
        return getUserSettings().isExperimentalFeaturesAreAllowed();
    }

    /** Opens the file dialog for loading a structure. */
    public void showFileOpenDialog() {
        sketchPanel.doOpen();
    }

    /** Shows the start-up view that offers templates and recent files. */
    public void showStartupSelector() {
        sketchPanel.showStartupSelector();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a Swing container leaves its children enabled, so the panel is set as well.
        super.setEnabled(enabled);
        sketchPanel.setEnabled(enabled);
    }
}
