package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.modules.print.Print2Device;
import beldetia.marvin.modules.print.Print2Pdf;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintConstants;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The MarvinView bean: a {@link ViewPanel} (a table of structures) as a pane. The table is set up by
 * parameters ({@link #setParams(String)}, see {@link ViewPanel}), filled with {@link #setM(int, Molecule)}
 * and the labels with {@link #setL(int, String)}, or from a file through {@link #getTableSupport()}. The
 * pane also makes the viewer's menus for an application window.
 */
public class MViewPane extends MarvinPane {

    private static final long serialVersionUID = 1L;

    private final ViewPanel viewPanel;
    private CommonActions commonActions;

    public MViewPane() {
        this(null);
    }

    /** A pane over the given settings (null: the default settings file). */
    public MViewPane(UserSettings settings) {
        viewPanel = new ViewPanel(null, 2, settings);
        installMolPanel(viewPanel);
    }

    @Override
    public MolPanel getMolPanel() {
        return viewPanel;
    }

    @Override
    public Component getCanvasComponent() {
        return viewPanel;
    }

    /** Loads and lays out files in the table. */
    public TableSupport getTableSupport() {
        return viewPanel.getTableSupport();
    }

    // ---- content ----

    public void setM(int i, Molecule m) {
        viewPanel.setM(i, m);
    }

    /** The structure of cell {@code i}, or null if the cell is empty. */
    public Molecule getM(int i) {
        return viewPanel.getM(i);
    }

    /** Sets the text of the first label of cell {@code i}. */
    public void setL(int i, String s) {
        viewPanel.setL(i, s);
    }

    /** The documents in cell order; empty cells give null entries. */
    public MDocument[] getDocuments() {
        return viewPanel.getDocuments();
    }

    /** The n-th (0-based) button of the first visible cell, or null. */
    public javax.swing.AbstractButton getVisibleButtonB(int n) {
        return viewPanel.getVisibleButtonB(n);
    }

    /** Colour of the atoms whose set sequence number is {@code set}, in every cell. */
    public void setAtomSetColor(int set, Color color) {
        viewPanel.setAtomSetColor(set, color);
    }

    /** Colour of the bonds whose set sequence number is {@code set}, in every cell. */
    public void setBondSetColor(int set, Color color) {
        viewPanel.setBondSetColor(set, color);
    }

    // ---- look ----

    /** The colour between and around the cells. */
    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        // An overridden method can run from the superclass constructor, before viewPanel is
        // assigned. In that case only the pane's own background is set.
        if (viewPanel != null) {
            viewPanel.setBackground(c);
        }
    }

    public int getBorderWidth() {
        return viewPanel.getBorderWidth();
    }

    public void setBorderWidth(int w) {
        viewPanel.setBorderWidth(w);
    }

    public double getTabScale() {
        return viewPanel.getTabScale();
    }

    /** Uniform magnification of the structures, or -1 to fit each to its cell. */
    public void setTabScale(double scale) {
        viewPanel.setTabScale(scale);
    }

    /** The {@code autoTabScale} parameter: the uniform scale follows the size of the pane. */
    public boolean isAutoTabScale() {
        // Reads the parameter text, not the panel's state. An unset parameter gives false.
        return getBooleanParam("autoTabScale", false);
    }

    public void setAutoTabScale(boolean b) {
        // Goes through the parameter text, as "autoTabScale=true" or "autoTabScale=false".
        setParam("autoTabScale", b);
    }

    public int getEditable() {
        return viewPanel.getEditable();
    }

    /** 0: the structures cannot be changed, 1: rotation and structure menu, 2: also drops. */
    public void setEditable(int e) {
        viewPanel.setEditable(e);
    }

    /** The {@code selectable} parameter: a click selects a cell. */
    public boolean isSelectable() {
        // Unset gives true. Any text other than "true" gives false.
        return getBooleanParam("selectable", true);
    }

    public void setSelectable(boolean b) {
        setParam("selectable", b);
    }

    /** The selected cell, or -1. */
    public int getSelectedIndex() {
        return viewPanel.getSelectedCellIndex();
    }

    public void setSelectedIndex(int i) {
        viewPanel.setSelectedCellIndex(i);
    }

    /** What a mouse drag does ({@code "translate"}, {@code "zoom"}, {@code "rotZ"}, {@code "rot3d"}, ...). */
    public String getNavmode() {
        return viewPanel.getNavmode();
    }

    public void setNavmode(String s) {
        viewPanel.setNavmode(s);
    }

    public double getAnimFPS() {
        return viewPanel.getAnimFPS();
    }

    public void setAnimFPS(double r) {
        viewPanel.setAnimFPS(r);
    }

    public double getAnimDelay() {
        return viewPanel.getAnimDelay();
    }

    public void setAnimDelay(double d) {
        viewPanel.setAnimDelay(d);
    }

    /** The {@code animSync} parameter: the animations of the cells run together. */
    public boolean isAnimSync() {
        return getBooleanParam("animSync", false);
    }

    public void setAnimSync(boolean b) {
        setParam("animSync", b);
    }

    public boolean isValenceErrorVisibleInView() {
        return getUserSettings().isValenceErrorVisibleInView();
    }

    public void setValenceErrorVisibleInView(boolean b) {
        viewPanel.setValenceErrorVisibleInView(b);
    }

    public void setExperimentalEnabled(boolean b) {
        viewPanel.experimentalEnabled = b;
    }

    // ---- files ----

    /** The file shown, or null. */
    public File getFile() {
        return viewPanel.getFile();
    }

    public void setFile(File f) {
        viewPanel.setFile(f);
    }

    /** Shows a file dialog: {@code "open"} opens a structure file in the directory {@code dir} (or the last one). */
    public void showFileDialog(String type, File dir) {
        // A type other than "open" or "save" does nothing.
        if ("open".equals(type)) {
            viewPanel.openMolfile(null, null);
        } else if ("save".equals(type)) {
            viewPanel.doSaveAs();
        }
    }

    /**
     * Prints through the print module: asks what to print (the selected cell, the visible table on
     * one page, or every structure page by page, {@link PrintConstants}) and where (a printer or a PDF
     * file), whose own dialogs follow.
     */
    public void print() {
        // The selected index is passed to initSettings as the print mode, so the item order must
        // follow the PrintConstants codes.
        JComboBox<String> what = new JComboBox<>(new String[] {"Selected cell", "Visible table", "All structures"});
        // Defaults to the selected cell when there is one, otherwise to every structure page by
        // page.
        what.setSelectedIndex(viewPanel.getSelectedCellIndex() >= 0 ? PrintConstants.PRINT_SELECTED_CELL
                              : PrintConstants.PRINT_MULTIPAGE);
        String[] targets = {"Printer...", "PDF file...", "Cancel"};
        // Returns the chosen index: 0 printer, 1 PDF, 2 Cancel. Closing the dialog gives -1.
        int to = JOptionPane.showOptionDialog(this, new Object[] {"Print:", what}, "Print", JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.QUESTION_MESSAGE, null, targets, targets[0]);
        // Both Cancel and a closed dialog end here without printing.
        if (to != 0 && to != 1) {
            return;
        }
        if (viewPanel.getCellCount() == 1 && viewPanel.getSelectedCellIndex() < 0) {
            // The selection is kept after printing.
            viewPanel.setSelectedCellIndex(0); // a lone structure prints as the selected cell
        }
        try {
            // 0 prints to a device with the user settings, 1 writes a PDF.
            PrintControl pc = to == 0 ? new Print2Device(viewPanel, getUserSettings()) : new Print2Pdf(viewPanel);
            pc.initSettings(what.getSelectedIndex());
            pc.doPrint();
        } catch (CancelPrintException ex) {
            // the user cancelled a dialog, or printing is not allowed
        }
    }

    // ---- menus ----

    /** The actions common to the Marvin panels (save image). */
    public CommonActions getCommonActions() {
        // Created on first use. Later calls return the same object.
        if (commonActions == null) {
            commonActions = new CommonActions(viewPanel);
        }
        return commonActions;
    }

    /** Adds the recent files submenu. */
    public void makeRecentFileListMenu(JMenu menu) {
        menu.add(viewPanel.makeRecentFileListMenu());
    }

    /** Adds "Save As..." (every structure shown). */
    public void makeSaveAsMenu(JMenu menu) {
        JMenuItem mi = new JMenuItem("Save As...");
        mi.setMnemonic('A');
        // The action saves every structure in the table, not only the selected one.
        mi.addActionListener(e -> viewPanel.doSaveAs());
        menu.add(mi);
    }

    public void makeEditMenu(JMenu menu) {
        viewPanel.makeEditMenu(menu);
    }

    public void makeViewMenu(JMenu menu) {
        viewPanel.makeViewMenu(menu);
    }

    public void makeStructureMenu(JMenu menu) {
        viewPanel.makeStructureMenu(menu);
    }

    /** Adds the Help menu to the menu bar. */
    public void addHelpMenu(JMenuBar menubar) {
        JMenu help = new JMenu("Help");
        help.setMnemonic('H');
        viewPanel.makeHelpMenu(help, false, null);
        menubar.add(help);
    }
}
