package beldetia.marvin.view.swing;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ButtonGroup;
import javax.swing.SwingUtilities;

/**
 * Shows a structure file in a {@link ViewPanel}: reads the records the {@link TableOptions} ask for into
 * the document storage and lays them out as a grid (several structures in a row) or a spreadsheet (one
 * record per row with its texts beside it), with the SMILES string and SDF fields under or beside each
 * structure. Atoms can be coloured by a per-atom symbol field of an SDfile ({@link #setSDFColoring}).
 */
public class TableSupport {

    /** Set number of atoms whose symbol is not in the palette. */
    static final int OTHER_SET = 63;
    /** Set number of atoms without a symbol. */
    static final int EMPTY_SET = 0;

    private final ViewPanel panel;
    /**
     * With this capacity no read document is dropped, so reshow can take them from the storage
     * again.
     */
    private final MDocStorage storage = new MDocStorage(Integer.MAX_VALUE);
    private String colorTag;
    /**
     * Keys are normalised by orderTokens. Values are set numbers counted from 1.
     */
    private final Map<String, Integer> colorSets = new HashMap<>();
    private String inputName;
    private volatile Thread loader;

    public TableSupport(ViewPanel panel) {
        this.panel = panel;
    }

    public TableOptions getTableOptions() {
        return panel.getTableOptions();
    }

    /** The documents read. */
    public MDocStorage getDocStorage() {
        return storage;
    }

    /** The name of the shown input (file name, "STDIN"), or null. */
    public String getInputName() {
        return inputName;
    }

    /**
     * Colours atoms by the SDF field {@code tag}: the field holds one symbol per atom (separated by
     * white space), each symbol (or combination such as {@code Cl/Br}) is a palette key, "other" and
     * "empty" name the colours of unknown and missing symbols. The palette keys get atom set numbers from
     * 1 in the palette's key order, as the viewer application gives them their colours. Both null: no
     * colouring.
     */
    public void setSDFColoring(String tag, Properties palette) {
        colorTag = tag;
        colorSets.clear();
        if (tag == null || palette == null) {
            colorTag = null;
            return;
        }
        int n = 1;
        // Numbers follow the iteration order of stringPropertyNames. "other" and "empty" get no
        // number.
        for (String key : palette.stringPropertyNames()) {
            if (!key.equals("other") && !key.equals("empty")) {
                // Normalised so that "Cl/Br" and "Br/Cl" name the same set.
                colorSets.put(orderTokens(key), n++);
            }
        }
    }

    /** The key of a combined symbol: its '/'-separated parts in sorted order. */
    static String orderTokens(String s) {
        // The parts are sorted as strings, so "Cl/Br" gives "Br/Cl".
        String[] parts = s.split("/");
        Arrays.sort(parts);
        return String.join("/", parts);
    }

    /** Puts the atoms of the molecule into the colour sets given by its symbol field. */
    void applyColoring(Molecule m) {
        if (colorTag == null) {
            return;
        }
        String field = m.getProperty(colorTag);
        // Trimmed first, so leading white space does not make an empty first symbol. A missing
        // field puts every atom into EMPTY_SET.
        String[] sym = field == null ? new String[0] : field.trim().split("\\s+");
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // Atoms past the number of symbols also go into EMPTY_SET.
            if (i >= sym.length || sym[i].isEmpty()) {
                a.setSetSeq(EMPTY_SET);
            } else {
                // A symbol that is not a palette key goes into OTHER_SET.
                a.setSetSeq(colorSets.getOrDefault(orderTokens(sym[i]), OTHER_SET));
            }
        }
    }

    /**
     * Reads the file in the background and shows it when read; a running read is stopped first. Read
     * errors are shown by the panel's error display.
     */
    public void start(MolImporter mi, String name) {
        Thread t = new Thread(() -> {
            try {
                List<MDocument> docs = read(mi, name);
                // Only the most recently started read is shown. A read replaced by a later start,
                // or by startNow, has its documents discarded.
                if (loader == Thread.currentThread()) {
                    SwingUtilities.invokeLater(() -> show(docs));
                }
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> panel.getErrorDisplay().error("Cannot read " + name, ex));
            } finally {
                // Runs in finally so that every beginHourglass of a start is matched, whether or
                // not the read failed.
                panel.endHourglass();
            }
        }, "MarvinView reader");
        // Assigned before the thread starts, so the thread's check at its end can see itself as
        // the current loader.
        loader = t;
        panel.beginHourglass();
        t.start();
    }

    /**
     * Reads the file now (on the calling thread) and shows it on the event thread, waiting until it is
     * shown.
     * @throws InvocationTargetException wrapping the read error
     */
    public void startNow(MolImporter mi, String name) throws InterruptedException, InvocationTargetException {
        // Clearing loader makes a background read still running discard its result.
        loader = null;
        List<MDocument> docs;
        try {
            docs = read(mi, name);
        } catch (IOException ex) {
            throw new InvocationTargetException(ex);
        }
        // On the event thread the documents are shown directly, because invokeAndWait throws an
        // Error when called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            show(docs);
        } else {
            SwingUtilities.invokeAndWait(() -> show(docs));
        }
    }

    /** Reads the records from the start record on, at most the maximal number (0: all). */
    List<MDocument> read(MDocSource src, String name) throws IOException {
        TableOptions o = getTableOptions();
        inputName = name;
        // The 1-based startAt becomes the 0-based source record. n = 0 reads nothing here, so all
        // reading happens in the loop below.
        storage.setDocSource(src, o.getStartAt() - 1, 0);
        List<MDocument> docs = new ArrayList<>();
        try {
            // With maxSize 0 the loop ends only when getDoc reports that no record is left.
            for (int i = 0; o.getMaxSize() == 0 || i < o.getMaxSize(); i++) {
                // No monitor is passed, so reading cannot be canceled. The storage's own lock is
                // used.
                MDocument d = storage.getDoc(i, null, null);
                Molecule m = d.getPrimaryMolecule();
                if (m != null) {
                    applyColoring(m);
                }
                docs.add(d);
            }
        } catch (MDocStorage.RecordUnavailableException end) {
            // all records read
        } catch (MDocStorage.CancellationException ex) {
            // Kept as the cause so that callers see one IOException type.
            throw new IOException(ex.getMessage(), ex);
        }
        return docs;
    }

    /** Lays out the table for the documents and fills the cells. */
    void show(List<MDocument> docs) {
        TableOptions o = getTableOptions();
        CellFiller cf = panel.getViewHandler().getCellFiller();
        boolean texts = o.isSMILESShown() || o.isFieldsShown();
        String layout;
        String param;
        int columns;
        if (o.getViewHandlerType() == TableOptions.VIEW_SPREADSHEET) {
            columns = 1;
            layout = ":1:2:M:0:0:1:1:c:b:1:1:T:0:1:1:1:nw:b:2:1";
            param = ":M:200:160:T:12";
        } else {
            // Fewer documents than maxCols narrow the grid. An empty list still gets one column.
            columns = Math.min(o.getMaxCols(), Math.max(1, docs.size()));
            layout = texts ? ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:n:h:1:0" : ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:h:1:0";
            param = texts ? ":M:200:160:T:11" : ":M:200:160:L:11";
        }
        panel.clearCells();
        // At least one row, even when no document was read.
        panel.setTable(Math.max(1, docs.size()), columns, o.getMaxRows(), layout, param);
        for (int i = 0; i < docs.size(); i++) {
            MDocument d = docs.get(i);
            panel.setDocument(i, d);
            List<String> lines = cf.texts(d);
            // The spreadsheet, and a grid with texts, put all lines into one text. Otherwise the
            // first line is used as the label, or else the 1-based record number: with startAt 5,
            // cell 2 shows "7".
            if (o.getViewHandlerType() == TableOptions.VIEW_SPREADSHEET || texts) {
                panel.setT(i, String.join("\n", lines));
            } else {
                panel.setL(i, lines.isEmpty() ? Integer.toString(o.getStartAt() + i) : lines.get(0));
            }
        }
        panel.revalidate();
    }

    /**
     * Replaces the document of a cell (the frames of a real-time movie).
     * @return false if the cell does not exist
     */
    public boolean setDocument(int i, MDocument doc) {
        // Only existing cells can be replaced. The storage is updated on the calling thread and
        // the cell on the event thread.
        if (i < 0 || i >= panel.getCellCount()) {
            return false;
        }
        storage.storeMainDoc(doc, i);
        SwingUtilities.invokeLater(() -> panel.setDocument(i, doc));
        return true;
    }

    /** Adds the Table menu items: the layout (grid or spreadsheet) and the texts shown. */
    public void makeTableMenu(JMenu menu) {
        TableOptions o = getTableOptions();
        ButtonGroup g = new ButtonGroup();
        JRadioButtonMenuItem grid = new JRadioButtonMenuItem("Matrix", o.getViewHandlerType() == TableOptions.VIEW_GRIDBAG);
        JRadioButtonMenuItem sheet = new JRadioButtonMenuItem("Spreadsheet", o.getViewHandlerType() == TableOptions.VIEW_SPREADSHEET);
        g.add(grid);
        g.add(sheet);
        grid.addActionListener(e -> relayout(TableOptions.VIEW_GRIDBAG));
        sheet.addActionListener(e -> relayout(TableOptions.VIEW_SPREADSHEET));
        menu.add(grid);
        menu.add(sheet);
        menu.addSeparator();
        JCheckBoxMenuItem smiles = new JCheckBoxMenuItem("Show SMILES", o.isSMILESShown());
        smiles.addActionListener(e -> {
            o.setSMILESShown(smiles.isSelected());
            reshow();
        });
        JCheckBoxMenuItem fields = new JCheckBoxMenuItem("Show Fields", o.isFieldsShown());
        fields.addActionListener(e -> {
            o.setFieldsShown(fields.isSelected());
            reshow();
        });
        menu.add(smiles);
        menu.add(fields);
    }

    private void relayout(int type) {
        getTableOptions().setViewHandlerType(type);
        // Also saved in the user settings, not only in the table options.
        panel.getUserSettings().setViewLayout(type);
        reshow();
    }

    /** Shows the documents read again (after a change of the options). */
    private void reshow() {
        List<MDocument> docs = new ArrayList<>();
        // Stops at the first document that cannot be had and shows the ones before it.
        for (int i = 0; i < storage.getSize(); i++) {
            try {
                docs.add(storage.getDoc(i, null, null));
            } catch (Exception ex) {
                break;
            }
        }
        show(docs);
    }
}
