package beldetia.marvin.view.swing;

import beldetia.common.swing.io.output.FileSaver;
import beldetia.common.swing.io.output.StorageHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.ImageExportUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * The MarvinView panel: a table of cells, each showing a structure ({@link ViewCanvas}) with labels and
 * texts placed by a cell layout. The table is set up by parameters ({@link #setProperties(Properties)},
 * read in {@link #molInit()}):
 * <ul>
 * <li>{@code rows}, {@code cols}, {@code visibleRows}, {@code visibleCols}: the table size and the part
 * shown at once;</li>
 * <li>{@code layout} ({@code layout0}): the components of a cell,
 * {@code :rows:cols:K:row:col:height:width[:anchor:fill:weightx:weighty]...} with K one of {@code M}
 * (structure), {@code L} (label) or {@code T} (text area);</li>
 * <li>{@code param} ({@code param0}): component sizes in layout order, {@code :M:width:height},
 * {@code :L:fontsize[b][i]}, {@code :T:fontsize[b][i]};</li>
 * <li>{@code cellN_K}: the text of the K-th label of cell N; {@code molbg} (with {@code ,N:#rrggbb}
 * overrides per cell), {@code background}, {@code border}.</li>
 * </ul>
 * Files are shown through the panel's {@link TableSupport}.
 */
public class ViewPanel extends MolPanel {

    private static final long serialVersionUID = 1L;

    /** The help page property of the viewer. */
    private static final String HELP_PROPERTY = "viewHelp";

    /** One component of the cell layout. */
    static final class CellItem {
        char kind;
        final GridBagConstraints gbc = new GridBagConstraints();
        int width = 200;
        int height = 200;
        float fontSize = 12f;
        int fontStyle = Font.PLAIN;
    }

    /** What a cell shows: its document and texts. */
    private static final class CellData {
        MDocument doc;
        final Map<Integer, String> labels = new HashMap<>();
        final Map<Integer, String> texts = new HashMap<>();
        /** Button k (1-based among the cell's buttons): label, style, command. */
        final Map<Integer, String[]> buttons = new HashMap<>();
    }

    private final int dim;
    private final TableOptions tableOptions = new TableOptions();
    private final ViewHandler viewHandler = new ViewHandler(tableOptions);
    private final TableSupport tableSupport;
    private final List<CellData> data = new ArrayList<>();
    private final List<Cell> cells = new ArrayList<>();
    private final Map<Integer, Color> cellMolbg = new HashMap<>();
    private final Map<Integer, Color> atomSetColors = new HashMap<>();
    private final Map<Integer, Color> bondSetColors = new HashMap<>();
    private final TablePanel table = new TablePanel();
    private final JScrollPane scroll;
    private List<CellItem> items = parseLayout(":1:1:M:0:0:1:1:c:b:1:1");
    private int rows = 1;
    private int cols = 1;
    private int visibleRows;
    private int visibleCols;
    private int borderWidth;
    private double tabScale = -1;
    private int editable;
    private boolean detachable = true;
    private int selected = -1;
    private int markedAtom = -1;

    /**
     * @param parent null or an applet for a top-level panel, or the panel this one belongs to
     * @param dim the dimension the view is made for (2 or 3): it chooses the default background and
     *        rendering
     * @param settings the settings, or null for the parent's (or the default file's)
     */
    public ViewPanel(Component parent, int dim, UserSettings settings) {
        super(parent, settings);
        // Any value other than 3 counts as 2, so each dimension-based choice below has just two
        // branches.
        this.dim = dim == 3 ? 3 : 2;
        this.tableSupport = new TableSupport(this);
        setLayout(new BorderLayout());
        scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);
        // The default background depends on dim, so this must follow its assignment.
        setMolbg(getDefaultMolbg());
        // Builds the single cell of the default layout, so the panel shows one empty cell before
        // any parameter is read.
        rebuild();
    }

    // ---- parameters and table shape ----

    /**
     * Sets parameters; {@code layout}/{@code layout0} and {@code param}/{@code param0} are the same
     * parameter, so the one given last counts.
     */
    @Override
    public void setProperties(Properties p) {
        // A copy, so the aliasing below never changes the caller's Properties.
        Properties q = new Properties();
        q.putAll(p);
        alias(q, "layout", "layout0");
        alias(q, "param", "param0");
        super.setProperties(q);
    }

    /**
     * The first key found matching either name, ignoring case, gives its value to both names, so
     * later lookups by either name agree.
     */
    private static void alias(Properties q, String a, String b) {
        for (String key : q.stringPropertyNames()) {
            if (key.equalsIgnoreCase(a) || key.equalsIgnoreCase(b)) {
                String v = q.getProperty(key);
                q.setProperty(a, v);
                q.setProperty(b, v);
                return;
            }
        }
    }

    /** Reads the table parameters after the common ones. */
    @Override
    protected void molInit() throws Throwable {
        super.molInit();
        String s;
        // Set when a parameter changes the table size or the cell layout. Only then are the cell
        // components recreated; otherwise the existing cells are just updated.
        boolean structural = false;
        if ((s = getParameter("rows")) != null) {
            // Rows and columns are at least 1. A value that is not an integer throws
            // NumberFormatException out of molInit.
            rows = Math.max(1, Integer.parseInt(s.trim()));
            structural = true;
        }
        if ((s = getParameter("cols")) != null) {
            cols = Math.max(1, Integer.parseInt(s.trim()));
            structural = true;
        }
        if ((s = getParameter("visibleRows")) != null) {
            // Zero or negative means all rows are shown at once (see getVisibleRows).
            visibleRows = Integer.parseInt(s.trim());
            structural = true;
        }
        if ((s = getParameter("visibleCols")) != null) {
            visibleCols = Integer.parseInt(s.trim());
            structural = true;
        }
        if ((s = getParameter("layout|layout0")) != null) {
            items = parseLayout(s);
            structural = true;
        }
        // Sizes go onto the current items, so this must follow the layout. Without a layout
        // parameter they apply to the layout already set.
        if ((s = getParameter("param|param0")) != null) {
            parseSizes(items, s);
            structural = true;
        }
        if ((s = getParameter("border")) != null) {
            borderWidth = Integer.parseInt(s.trim());
            structural = true;
        }
        if ((s = getParameter("background")) != null) {
            setBackground(Color.decode(s.trim()));
        }
        // The first entry is the default, and the others override single cells:
        // "#ffffff,2:#ff0000" makes cell 2 red and the rest white. An override without ':' throws
        // ArrayIndexOutOfBoundsException.
        if ((s = getParameter("molbg")) != null) {
            String[] parts = s.split(",");
            setMolbg(Color.decode(parts[0].trim()));
            for (int i = 1; i < parts.length; i++) {
                String[] kv = parts[i].split(":");
                cellMolbg.put(Integer.parseInt(kv[0].trim()), Color.decode(kv[1].trim()));
            }
        }
        // Cell texts are read after rows, cols and layout so that the loop covers the new cell
        // count. The cellN fields come after cellN_K and overwrite labels with the same number.
        for (int i = 0; i < rows * cols; i++) {
            for (int k = 1; k <= items.size(); k++) {
                if ((s = getParameter("cell" + i + "_" + k)) != null) {
                    cellData(i).labels.put(k, s);
                }
            }
            // An empty cellN is skipped, since it has no separator character.
            if ((s = getParameter("cell" + i)) != null && !s.isEmpty()) {
                parseCell(i, s);
            }
        }
        if (structural) {
            rebuild();
        } else {
            // rebuild ends with refresh, so only one of them is needed.
            refresh();
        }
    }

    /**
     * Reads the content of a whole cell ({@code cellN}): the first character is the separator, then one
     * field per layout component in layout order: a structure (SMILES or other one-line format; empty for
     * none), a label or text, or for a button three fields: label, style ({@code %a} a plain button,
     * {@code %P} a play/pause button whose label alternates with "Play") and the action command.
     */
    void parseCell(int i, String s) {
        // The first character is the separator. It is quoted so that characters such as '|' or '.'
        // split literally, and the limit -1 keeps trailing empty fields. With layout M, L and the
        // value "|CCO|ethanol", f is ["CCO", "ethanol"].
        String[] f = s.substring(1).split(java.util.regex.Pattern.quote(s.substring(0, 1)), -1);
        CellData d = cellData(i);
        int pos = 0;
        int nl = 0;
        int nt = 0;
        int nb = 0;
        for (CellItem it : items) {
            // When the fields run out before the layout does, the remaining components keep the
            // values they already had.
            if (pos >= f.length) {
                break;
            }
            if (it.kind == 'B') {
                // A button needs three fields. When fewer remain it is not stored, yet pos still
                // moves on by three, so its partial fields are consumed.
                if (pos + 2 < f.length) {
                    d.buttons.put(++nb, new String[] {f[pos], f[pos + 1], f[pos + 2]});
                }
                pos += 3;
            } else if (it.kind == 'M') {
                // An empty structure field keeps the cell's current document; it does not empty
                // the cell.
                if (!f[pos].isEmpty()) {
                    try {
                        setM(i, beldetia.formats.MolImporter.importMol(f[pos]));
                    } catch (beldetia.formats.MolFormatException ex) {
                        getErrorDisplay().error("Cannot read the structure of cell " + i, ex);
                    }
                }
                pos++;
            } else if (it.kind == 'T') {
                d.texts.put(++nt, f[pos++]);
            } else {
                // Every kind other than B, M and T, including unknown letters, is counted as a
                // label.
                d.labels.put(++nl, f[pos++]);
            }
        }
    }

    /** Splits a ':'-separated layout or param value into groups, each starting with its kind letter. */
    static List<List<String>> groups(String value) {
        // A token of exactly one uppercase letter opens a new group, and tokens before the first
        // such letter go into a list that is never added. For ":1:1:M:0:0:1:1:c:b:1:1" the leading
        // "", "1", "1" (the rows:cols header) are dropped and one group [M, 0, 0, 1, 1, c, b, 1,
        // 1] is returned. Anchor and fill codes must stay lowercase, or they would start groups.
        List<List<String>> res = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        for (String t : value.split(":", -1)) {
            String s = t.trim();
            if (s.length() == 1 && Character.isUpperCase(s.charAt(0))) {
                cur = new ArrayList<>();
                res.add(cur);
            }
            cur.add(s);
        }
        return res;
    }

    /** The components of a cell layout (see the class comment). */
    static List<CellItem> parseLayout(String value) {
        List<CellItem> list = new ArrayList<>();
        for (List<String> g : groups(value)) {
            CellItem it = new CellItem();
            // The string order is row, column, height, width, mapped to gridy, gridx, gridheight,
            // gridwidth.
            it.kind = g.get(0).charAt(0);
            GridBagConstraints c = it.gbc;
            c.gridy = Integer.parseInt(g.get(1));
            c.gridx = Integer.parseInt(g.get(2));
            c.gridheight = Integer.parseInt(g.get(3));
            c.gridwidth = Integer.parseInt(g.get(4));
            // The optional four are taken only when all of them are present. A group with five to
            // eight entries gets the defaults; one with fewer than five throws
            // IndexOutOfBoundsException.
            if (g.size() >= 9) {
                c.anchor = anchor(g.get(5));
                c.fill = fill(g.get(6));
                c.weightx = Double.parseDouble(g.get(7));
                c.weighty = Double.parseDouble(g.get(8));
            } else {
                // By default a label stretches only horizontally and takes no extra height, while
                // other components fill both ways and share spare height.
                c.fill = it.kind == 'L' ? GridBagConstraints.HORIZONTAL : GridBagConstraints.BOTH;
                c.weightx = 1;
                c.weighty = it.kind == 'L' ? 0 : 1;
            }
            list.add(it);
        }
        return list;
    }

    /** Gives the n-th size entry of a kind to the n-th layout component of that kind. */
    static void parseSizes(List<CellItem> items, String value) {
        Map<Character, Integer> seen = new HashMap<>();
        for (List<String> g : groups(value)) {
            char kind = g.get(0).charAt(0);
            // n is the 0-based count of earlier entries of this kind: the second L entry gives n =
            // 1 and goes to the second L component.
            int n = seen.merge(kind, 1, Integer::sum) - 1;
            CellItem it = null;
            for (CellItem c : items) {
                // n counts down only on components of the matching kind, so components of other
                // kinds are passed over without using up the count.
                if (c.kind == kind && n-- == 0) {
                    it = c;
                    break;
                }
            }
            // Size entries beyond the components of their kind are ignored.
            if (it == null) {
                continue;
            }
            if (kind == 'M' && g.size() >= 3) {
                it.width = Integer.parseInt(g.get(1));
                it.height = Integer.parseInt(g.get(2));
            } else if (g.size() >= 2 && !g.get(1).isEmpty()) {
                String f = g.get(1);
                int end = 0;
                // Leading digits and dots are the size, and letters after them are the style:
                // "14bi" gives 14 bold italic, and "b" keeps the size and makes it bold. The style
                // is always replaced, so "14" resets it to plain.
                while (end < f.length() && (Character.isDigit(f.charAt(end)) || f.charAt(end) == '.')) {
                    end++;
                }
                if (end > 0) {
                    it.fontSize = Float.parseFloat(f.substring(0, end));
                }
                it.fontStyle = (f.indexOf('b', end) >= 0 ? Font.BOLD : 0) | (f.indexOf('i', end) >= 0 ? Font.ITALIC : 0);
            }
        }
    }

    private static int anchor(String s) {
        switch (s) {
            case "n": return GridBagConstraints.NORTH;
            case "ne": return GridBagConstraints.NORTHEAST;
            case "e": return GridBagConstraints.EAST;
            case "se": return GridBagConstraints.SOUTHEAST;
            case "s": return GridBagConstraints.SOUTH;
            case "sw": return GridBagConstraints.SOUTHWEST;
            case "w": return GridBagConstraints.WEST;
            case "nw": return GridBagConstraints.NORTHWEST;
            // "c" and any unknown code give CENTER.
            default: return GridBagConstraints.CENTER;
        }
    }

    private static int fill(String s) {
        switch (s) {
            case "b": return GridBagConstraints.BOTH;
            case "h": return GridBagConstraints.HORIZONTAL;
            case "v": return GridBagConstraints.VERTICAL;
            // An unknown code gives NONE, unlike the fill used when no fill is given at all.
            default: return GridBagConstraints.NONE;
        }
    }

    /**
     * Sets the table shape and cell layout (used when a file is shown): {@code cells} structures in
     * {@code columns} columns with {@code visible} rows at once.
     */
    public void setTable(int cells, int columns, int visible, String layout, String param) {
        cols = Math.max(1, columns);
        // Rounds up: 10 cells in 3 columns give 4 rows, with the last two cells of the last row
        // left empty.
        rows = Math.max(1, (cells + cols - 1) / cols);
        visibleRows = visible;
        // All columns are shown. Cell data is kept by index.
        visibleCols = 0;
        items = parseLayout(layout);
        if (param != null) {
            parseSizes(items, param);
        }
        rebuild();
    }

    private CellData cellData(int i) {
        // Grows the list with empty entries so any non-negative index is valid, even beyond the
        // current cell count. Such entries are kept but shown only once the table has that cell.
        while (data.size() <= i) {
            data.add(new CellData());
        }
        return data.get(i);
    }

    /** Recreates the cell components after a change of table size or layout. */
    private void rebuild() {
        table.removeAll();
        cells.clear();
        // The GridLayout gaps and the outer empty border have the same width. The lines between
        // and around the cells are therefore borderWidth wide and show the table background.
        table.setLayout(new GridLayout(rows, cols, borderWidth, borderWidth));
        table.setBorder(BorderFactory.createEmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth));
        // New cells read items when they are built, which is why a layout change needs rebuild;
        // their content comes back from data.
        for (int i = 0; i < rows * cols; i++) {
            Cell c = new Cell(i);
            cells.add(c);
            table.add(c);
        }
        refresh();
        revalidate();
        repaint();
    }

    /** Applies colours, texts and documents to the existing cells. */
    private void refresh() {
        table.setBackground(getBackground());
        // The viewport is coloured too, so space around a smaller table matches the background.
        scroll.getViewport().setBackground(getBackground());
        for (Cell c : cells) {
            c.update();
        }
        repaint();
    }

    /** The number of cells of the table. */
    public int getCellCount() {
        return rows * cols;
    }

    /** Columns shown at once. */
    public int getVisibleCols() {
        // Zero or negative means all columns; larger values are capped at cols.
        return visibleCols > 0 ? Math.min(visibleCols, cols) : cols;
    }

    /** Rows shown at once. */
    public int getVisibleRows() {
        return visibleRows > 0 ? Math.min(visibleRows, rows) : rows;
    }

    public TableSupport getTableSupport() {
        return tableSupport;
    }

    public TableOptions getTableOptions() {
        return tableOptions;
    }

    public ViewHandler getViewHandler() {
        return viewHandler;
    }

    // ---- cell content ----

    /**
     * Shows a structure in cell {@code i} (null empties it). A structure without coordinates is
     * cleaned as the display settings say.
     */
    public void setM(int i, Molecule m) {
        MDocument doc = null;
        if (m != null) {
            applySettings(m);
            // An existing document of the molecule is reused rather than replaced.
            doc = m.getDocument() != null ? m.getDocument() : new MDocument(m);
        }
        setDocument(i, doc);
    }

    /** The structure of cell {@code i}, or null. */
    public Molecule getM(int i) {
        MDocument d = getDocument(i);
        return d == null ? null : d.getPrimaryMolecule();
    }

    /** Shows a document in cell {@code i} (null empties it); the set colours given so far go to it. */
    public void setDocument(int i, MDocument doc) {
        if (doc != null) {
            // Set colours given earlier are applied first, so a new document matches the other
            // cells.
            applySetColors(doc);
        }
        cellData(i).doc = doc;
        // Data for an index without a cell is stored anyway and shown once the table has that
        // cell.
        if (i < cells.size()) {
            cells.get(i).update();
        }
    }

    /** Sets the first label of cell {@code i}. */
    public void setL(int i, String s) {
        setL(i, 1, s);
    }

    /** Sets the k-th (1-based) label of cell {@code i}. */
    public void setL(int i, int k, String s) {
        cellData(i).labels.put(k, s);
        if (i < cells.size()) {
            cells.get(i).update();
        }
    }

    /** Sets the (first) text area of cell {@code i}. */
    public void setT(int i, String s) {
        cellData(i).texts.put(1, s);
        if (i < cells.size()) {
            cells.get(i).update();
        }
    }

    /** The document of cell {@code i}, or null. */
    @Override
    public MDocument getDocument(int i) {
        // Out-of-range and negative indexes give null instead of throwing.
        return i >= 0 && i < data.size() ? data.get(i).doc : null;
    }

    /** The documents in cell order; empty cells give null entries. */
    public MDocument[] getDocuments() {
        // The array length is the cell count, so documents stored beyond the table are left out.
        MDocument[] docs = new MDocument[getCellCount()];
        for (int i = 0; i < docs.length; i++) {
            docs[i] = getDocument(i);
        }
        return docs;
    }

    @Override
    public int getMolCount() {
        int n = 0;
        // Counts every stored document, including those beyond the cell count.
        for (CellData d : data) {
            if (d.doc != null) {
                n++;
            }
        }
        return n;
    }

    /** Removes every structure and text. */
    public void clearCells() {
        // Also drops labels, texts and buttons, since they live in the same entries.
        data.clear();
        selected = -1;
        refresh();
    }

    /**
     * The n-th (0-based) button of the first visible cell, or null.
     */
    public javax.swing.AbstractButton getVisibleButtonB(int n) {
        for (Cell c : cells) {
            if (c.isShowing() || cells.indexOf(c) == 0) {
                return n >= 0 && n < c.buttons.size() ? c.buttons.get(n) : null;
            }
        }
        return null;
    }

    /** The structure canvas of cell {@code i}, or null if there is no such cell. */
    public ViewCanvas getCanvas(int i) {
        return i >= 0 && i < cells.size() ? cells.get(i).canvas : null;
    }

    // ---- look ----

    /** Background of the cells without a colour of their own. */
    @Override
    public void setMolbg(Color c) {
        super.setMolbg(c);
        // If this runs from the superclass constructor, this class's field initializers have not
        // run yet and cells is still null. The check keeps refresh away from the unbuilt table,
        // for the same reason as in the other cells-null checks.
        if (cells != null) {
            refresh();
        }
    }

    /** Colour of the atoms whose set sequence number is {@code set}, in every cell. */
    @Override
    public void setAtomSetColor(int set, Color color) {
        super.setAtomSetColor(set, color);
        // Kept so that documents set later get this colour too (see setDocument).
        atomSetColors.put(set, color);
        if (cells != null) {
            data.stream().filter(d -> d.doc != null).forEach(d -> applySetColors(d.doc));
            refresh();
        }
    }

    /** Colour of the bonds whose set sequence number is {@code set}, in every cell. */
    @Override
    public void setBondSetColor(int set, Color color) {
        super.setBondSetColor(set, color);
        bondSetColors.put(set, color);
        if (cells != null) {
            data.stream().filter(d -> d.doc != null).forEach(d -> applySetColors(d.doc));
            refresh();
        }
    }

    private void applySetColors(MDocument doc) {
        for (Map.Entry<Integer, Color> e : atomSetColors.entrySet()) {
            // Each set gets its RGB value and the same colour mode value for atoms and bonds.
            doc.setAtomSetRGB(e.getKey(), e.getValue().getRGB());
            doc.setAtomSetColorMode(e.getKey(), 1);
        }
        for (Map.Entry<Integer, Color> e : bondSetColors.entrySet()) {
            doc.setBondSetRGB(e.getKey(), e.getValue().getRGB());
            doc.setBondSetColorMode(e.getKey(), 1);
        }
    }

    /** The molecule background used for structures of the given dimension. */
    public Color getMolbg(int d) {
        return getMolbg();
    }

    /** The colour between and around the cells. */
    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        if (cells != null) {
            refresh();
        }
    }

    /** Width of the lines between the cells. */
    public void setBorderWidth(int w) {
        // Negative widths become 0. The layout gaps are fixed when the table is built, so the
        // cells are rebuilt.
        borderWidth = Math.max(0, w);
        rebuild();
    }

    /** Uniform magnification of the structures, or -1 to fit each to its cell. */
    public void setTabScale(double s) {
        tabScale = s;
        repaintMols();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public double getTabScale() {
        return tabScale;
    }

    /**
     * How the structures can be changed: 0 not at all, 1 by rotating and the structure menu, 2 also by
     * dropping structures on the cells.
     */
    public void setEditable(int e) {
        editable = e;
    }

    public int getEditable() {
        return editable;
    }

    /** True when structures may be dropped on the cells. */
    public boolean isImportEnabled() {
        // Needs both a level of at least 2 and reading enabled.
        return editable >= 2 && isReadEnabled();
    }

    /** Whether structures can be dragged out of the cells. */
    public void setDetachable(boolean b) {
        detachable = b;
    }

    public boolean isDetachable() {
        return detachable;
    }

    // ---- selection ----

    public int getSelectedCellIndex() {
        return selected;
    }

    /** Selects cell {@code i} (a border is drawn around it) and scrolls it into view. */
    public void setSelectedCellIndex(int i) {
        int old = selected;
        // Any out-of-range index clears the selection.
        selected = i >= 0 && i < cells.size() ? i : -1;
        // The old cell is updated too, so its border goes away.
        if (old >= 0 && old < cells.size()) {
            cells.get(old).update();
        }
        if (selected >= 0) {
            Cell c = cells.get(selected);
            c.update();
            table.scrollRectToVisible(c.getBounds());
        }
        // With equal old and new values no event is sent.
        firePropertyChange("selectedCell", old, selected);
    }

    public void unSelectSelectedCell() {
        setSelectedCellIndex(-1);
    }

    /**
     * The position of cell {@code i} among the cells visible in the scroll pane (row by row), or -1 if
     * it is not visible.
     */
    public int getVisibleCellIndex(int i) {
        if (i < 0 || i >= cells.size()) {
            return -1;
        }
        JViewport vp = scroll.getViewport();
        Rectangle view = vp.getViewRect();
        // Only cells lying wholly inside the view rectangle are counted, so a partly visible cell
        // gives -1. If the view shows cells 4 to 7 whole, cell 6 gives 2.
        int n = 0;
        for (int j = 0; j < cells.size(); j++) {
            if (view.contains(cells.get(j).getBounds())) {
                if (j == i) {
                    return n;
                }
                n++;
            }
        }
        return -1;
    }

    /** The atom marked (highlighted) in the selected cell, or -1. */
    public int getMarkedAtom() {
        return markedAtom;
    }

    /** Marks an atom of the selected cell; -1 removes the mark. */
    public void setMarkedAtom(int atom, boolean repaint) {
        markedAtom = atom;
        if (repaint) {
            repaintMols();
        }
    }

    // ---- files ----

    /** Saves the shown structures, asking for the file and format. */
    public void doSaveAs() {
        // Only non-empty cells are saved, in cell order; with none, no dialog opens.
        List<MDocument> docs = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).doc != null) {
                docs.add(data.get(i).doc);
            }
        }
        if (docs.isEmpty()) {
            return;
        }
        try {
            File f = new FileSaver(userSettings.isSaveBOM() ? FileSaver.WriteBOM.ON : FileSaver.WriteBOM.OFF).saveStorage(new StorageHandler(docs), getSaveCwdFromUserSettings(), this, null);
            // A null file means nothing was saved, so the working directory and the listeners are
            // left alone.
            if (f != null) {
                setSaveCwdToUserSettings(f);
                fireActionEvent(new ActionEvent(this, 0, "fileSaved"));
            }
        } catch (Exception ex) {
            getErrorDisplay().error("Cannot save the structures", ex);
        }
    }

    @Override
    public void saveMolfile(File file, Molecule mol, String format) {
        try {
            byte[] b = beldetia.formats.MolExporter.exportToBinFormat(mol, format);
            java.nio.file.Files.write(file.toPath(), b);
            setSaveCwdToUserSettings(file);
        } catch (IOException ex) {
            getErrorDisplay().error("Cannot save " + file, ex);
        }
    }

    /** Structures read for a cell (from the source editor or a drop) replace the cell's structure. */
    @Override
    public void molLoaded(int icell, Molecule... mols) {
        // Only the first structure is kept; an empty array empties the cell.
        setM(icell, mols.length > 0 ? mols[0] : null);
    }

    @Override
    public void addRecentFileToUserSettings(File f) {
        if (f != null) {
            userSettings.addToViewRecentFileList(f);
        }
    }

    @Override
    public void removeRecentFile(File f) {
        userSettings.removeViewRecentFile(f);
    }

    @Override
    public void setSaveCwdToUserSettings(File f) {
        if (f != null) {
            // A file, or a path that does not exist yet such as a newly typed name, stores its
            // parent directory. An existing directory is stored as it is.
            userSettings.setViewSaveWorkingDir((f.isFile() || !f.exists() ? f.getAbsoluteFile().getParentFile() : f).getAbsolutePath());
        }
    }

    @Override
    public void setLoadCwdToUserSettings(File f) {
        if (f != null) {
            // Only an existing file is replaced by its parent; any other path is stored as it is.
            userSettings.setViewLoadWorkingDir((f.isFile() ? f.getAbsoluteFile().getParentFile() : f).getAbsolutePath());
        }
    }

    @Override
    public File getSaveCwdFromUserSettings() {
        return userSettings.getViewSaveWorkingDir();
    }

    @Override
    public File getLoadCwdFromUserSettings() {
        return userSettings.getViewLoadWorkingDir();
    }

    // ---- settings MolPanel asks for ----

    @Override
    public String getAppletInfo() {
        return "MarvinView " + getProgVersion() + ", (C) 1998-2016 Example Software Ltd.";
    }

    private static String getProgVersion() {
        return com.beldetia.version.VersionInfo.getVersion();
    }

    @Override
    public String getProgName() {
        return "MarvinView";
    }

    @Deprecated
    @Override
    public String getAboutPath() {
        return "";
    }

    @Override
    public String getHelpZipName() {
        return "mview-javahelp";
    }

    @Override
    protected String getHelpPropertyName() {
        return HELP_PROPERTY;
    }

    @Override
    public Color getDefaultMolbg() {
        return userSettings.getViewMolbg(dim);
    }

    @Override
    public void setDefaultMolbg(Color c) {
        if (dim == 3) {
            setViewMolbg3d(c);
        } else {
            setViewMolbg2d(c);
        }
    }

    @Override
    protected String getDefaultImplicitHPropertyName() {
        return "viewImplicitH";
    }

    @Override
    public String getDefaultImplicitH() {
        return userSettings.getViewImplicitH();
    }

    @Override
    public void setDefaultImplicitH(String s) {
        userSettings.setViewImplicitH(s);
    }

    @Override
    public String getDefaultAnyBond() {
        return userSettings.getViewAnyBond();
    }

    @Override
    public String getDefaultAnyBondPropertyName() {
        return "viewAnyBond";
    }

    @Override
    public void setCarbonVisibility(String s) {
        painterCommon.setCarbonVisibility(s);
        userSettings.setViewCarbonVisibility(s);
        repaintMols();
    }

    @Override
    public String getCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }

    @Override
    public void setLigandOrderVisibility(String s) {
        painterCommon.setLigandOrderVisibility(s);
        userSettings.setViewLigandOrderVisibility(s);
        repaintMols();
    }

    @Override
    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "viewLigandOrderVisibility";
    }

    @Override
    public String getDefaultCarbonVisibilityPropertyName() {
        return "viewCarbonVisibility";
    }

    @Override
    public Color getAtomSetColor(int i) {
        ViewCanvas c = getCanvas(Math.max(0, selected));
        return c == null ? null : painterCommon.getAtomSetColor(i, null, c.getPainter().getColors());
    }

    /** The view has a single transform mode (rotation by dragging): nothing to switch. */
    @Override
    protected void nextTransformMode() {
        repaintMols();
    }

    @Override
    public String getDefaultRendering() {
        return dim == 3 ? userSettings.getViewRendering3d() : userSettings.getViewRendering2d();
    }

    @Override
    public void setDefaultRendering(String s) {
        if (dim == 3) {
            userSettings.setViewRendering3d(s);
        } else {
            userSettings.setViewRendering2d(s);
        }
    }

    @Override
    public String getDefaultRenderingPropertyName() {
        return dim == 3 ? "viewRendering3d" : "viewRendering2d";
    }

    @Override
    public void setDefaultNavmode(String s) {
        if (dim == 3) {
            userSettings.setViewNavmode3d(s);
        } else {
            userSettings.setViewNavmode2d(s);
        }
    }

    @Override
    public String getDefaultColorScheme() {
        return userSettings.getViewColorScheme();
    }

    @Override
    public void setDefaultColorScheme(String s) {
        userSettings.setViewColorScheme(s);
    }

    @Override
    protected String getDefaultColorSchemePropertyName() {
        return "viewColorScheme";
    }

    @Override
    protected boolean isValenceCheckEnabled() {
        return userSettings.isValenceErrorVisibleInView();
    }

    @Override
    protected boolean getDefaultRgroupVisibility() {
        return true;
    }

    @Override
    protected void checkReadEnableActions(boolean enabled) {
        // When reading is disabled, level 2 drops to 1, so drops and pastes are refused.
        if (!enabled && editable >= 2) {
            editable = 1;
        }
    }

    @Override
    protected void setMarvinCursor(Cursor c) {
        if (cells == null) {
            return;
        }
        for (Cell cell : cells) {
            cell.canvas.setCursor(c);
        }
    }

    // ---- painting ----

    @Override
    public void updateBounds() {
        if (cells == null) {
            return;
        }
        for (Cell c : cells) {
            c.canvas.documentChanged();
        }
    }

    @Override
    public void repaintMolComponent(int i) {
        ViewCanvas c = getCanvas(i);
        if (c != null) {
            c.documentChanged();
        }
    }

    @Override
    protected void repaintMols() {
        if (cells == null) {
            return; // called while MolPanel is being built
        }
        for (Cell c : cells) {
            c.canvas.repaint();
        }
    }

    /** Turns every structure back to its original orientation. */
    @Override
    public void doResetView() {
        for (Cell c : cells) {
            c.canvas.resetView();
        }
    }

    // ---- actions on the selected cell ----

    private int actionCell() {
        // With no selection, cell actions work on the first cell.
        return selected >= 0 ? selected : 0;
    }

    @Override
    public void doSaveImage() {
        try {
            // No dialog opens for an empty cell.
            if (getDocument(actionCell()) != null && showSaveImageFileChooser()) {
                saveImage(actionCell());
            }
        } catch (Exception e) {
            getErrorDisplay().error(e);
        }
    }

    @Override
    protected Properties getMergedProperties(int cellindex) {
        ViewCanvas c = getCanvas(cellindex);
        MDocument doc = getDocument(cellindex);
        // Bounds are given only when both the canvas and the document exist; otherwise null goes
        // to the merge.
        Rectangle r = c != null && doc != null ? c.getPainter().getBoundsFor(doc) : null;
        // A copy, so setting imageScale leaves the panel's own settings unchanged.
        UserSettings us = new UserSettings(getUserSettings());
        if (c != null) {
            us.setProperty("imageScale", String.valueOf(c.getPainter().getScale()));
        }
        return ImageExportUtil.mergeProperties(us, null, r);
    }

    @Override
    protected MoleculeGraph getMolForImage(int cellindex) {
        MDocument doc = getDocument(cellindex);
        return doc == null ? null : doc.getMainMoleculeGraph();
    }

    /** Opens the selected structure in MarvinSpace (when the 3D viewer is on the class path). */
    @Override
    public void doOpenMSpace() {
        MDocument doc = getDocument(actionCell());
        if (doc == null) {
            return;
        }
        try {
            // Loaded by name, so the view builds and runs without that viewer on the class path.
            // When it is missing or fails, an error is shown instead.
            Class<?> cl = Class.forName("beldetia.marvin.space.gui.MSpaceFrame");
            Object frame = cl.getConstructor().newInstance();
            cl.getMethod("addMolecule", Molecule.class).invoke(frame, doc.getPrimaryMolecule());
            ((java.awt.Window) frame).setVisible(true);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ex) {
            getErrorDisplay().error("Cannot open MarvinSpace", ex);
        }
    }

    @Override
    public void doSource() {
        ViewCanvas c = getCanvas(actionCell());
        MDocument doc = getDocument(actionCell());
        if (c != null && doc != null) {
            editSource(doc, actionCell(), c.getPainter());
        }
    }

    @Override
    public void doCopy() {
        copy(null);
    }

    @Override
    public void doCopySMILES() {
        copy("smiles");
    }

    @Override
    public void doCopyAs() {
        copy("dialog");
    }

    private void copy(String fmt) {
        ViewCanvas c = getCanvas(actionCell());
        MDocument doc = getDocument(actionCell());
        if (c == null || doc == null) {
            return;
        }
        beginHourglass();
        try {
            setMClipboardMol(doc, c.getPainter(), fmt);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            // The hourglass is ended even when the copy fails.
            endHourglass();
        }
    }

    /** Pastes the clipboard's structure into the selected cell (when import is enabled). */
    @Override
    public void doPaste() {
        // Ignored unless import is enabled, the same rule as for drops.
        if (!isImportEnabled()) {
            return;
        }
        Molecule m = getMClipboardMol();
        if (m != null) {
            setM(actionCell(), m);
        }
    }

    @Override
    public void doRegenBonds() {
        regenBonds(actionCell());
    }

    /** Cleans the selected structure in 2D or 3D with the panel's clean options. */
    @Override
    public void doClean(int d) {
        Molecule m = getM(actionCell());
        if (m == null) {
            return;
        }
        beginHourglass();
        try {
            // The structure is cleaned in place, so the cell's canvas only needs repainting.
            m.clean(d, getCleanOpts(d));
            repaintMolComponent(actionCell());
        } catch (RuntimeException ex) {
            getErrorDisplay().error("Cannot clean the structure", ex);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doClean2dWedgeBonds() {
        Molecule m = getM(actionCell());
        if (m != null) {
            clean2dWedgeBonds(actionCell(), m);
            repaintMolComponent(actionCell());
        }
    }

    /** Plugin menu items run on the selected cell's structure. */
    @Override
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        // Only plugin commands are handled; others are ignored.
        if (cmd != null && cmd.startsWith("plugin_")) {
            pluginActionPerformed(cmd, actionCell());
        }
    }

    @Override
    public Object callback(String method, Object arg) {
        if ("getMol".equals(method)) {
            // arg must be an Integer cell index; any other type throws ClassCastException.
            return getM(((Integer) arg).intValue());
        }
        return super.callback(method, arg);
    }

    // ---- menus ----

    /** Help menu items: the help pages and the about box. */
    @Override
    public void makeHelpMenu(Container menu, boolean popup, Object target) {
        JMenuItem help = new JMenuItem("MarvinView Help");
        help.addActionListener(e -> showHelp());
        menu.add(help);
        JMenuItem about = new JMenuItem("About MarvinView");
        about.addActionListener(e -> showAbout());
        menu.add(about);
    }

    private void showHelp() {
        java.net.URL u = getHelpURL();
        if (u == null) {
            getErrorDisplay().error("No help page is set (" + HELP_PROPERTY + ")", new IOException());
            return;
        }
        new beldetia.marvin.common.swing.modules.Help(this, u).show();
    }

    private void showAbout() {
        javax.swing.JOptionPane.showMessageDialog(this, getAppletInfo(), "About MarvinView",
                                                  javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }

    /** The Tools menu: the calculator plugins found and MarvinSpace. */
    public void addViewToolsMenu(JMenuBar menubar) {
        createToolsMenu();
        // The separator goes in only when plugins added items, so the last entry never follows a
        // lone separator.
        if (toolsMenu.getItemCount() > 0) {
            toolsMenu.addSeparator();
        }
        JMenuItem ms = new JMenuItem("Open in MarvinSpace");
        ms.addActionListener(e -> doOpenMSpace());
        toolsMenu.add(ms);
        menubar.add(toolsMenu);
    }

    // ---- components ----

    /** The table of cells; it shows the visible rows and columns in the scroll pane. */
    private final class TablePanel extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            Dimension d = getPreferredSize();
            // The viewport asks for the share of the preferred size that the visible rows and
            // columns take: a preferred height of 800 for 4 rows with 2 visible gives 400.
            int w = visibleCols > 0 && visibleCols < cols ? d.width * visibleCols / cols : d.width;
            int h = visibleRows > 0 && visibleRows < rows ? d.height * visibleRows / rows : d.height;
            return new Dimension(w, h);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
            // A block scroll moves by one full visible page.
            return orientation == SwingConstants.VERTICAL ? r.height : r.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // When all columns are to be shown, the table tracks the viewport width, so no
            // horizontal scroll bar appears.
            return visibleCols <= 0 || visibleCols >= cols;
        }

        /** A single row fits the height; more rows keep their preferred height and scroll when they don't fit. */
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return rows == 1 || getParent().getHeight() >= getPreferredSize().height;
        }
    }

    /** One cell: its structure canvas, labels and text areas placed by the cell layout. */
    private final class Cell extends JPanel {
        private static final long serialVersionUID = 1L;

        private final int index;
        private ViewCanvas canvas;
        private final List<JLabel> labels = new ArrayList<>();
        private final List<JTextArea> texts = new ArrayList<>();
        private final List<javax.swing.AbstractButton> buttons = new ArrayList<>();

        Cell(int index) {
            super(new GridBagLayout());
            this.index = index;
            for (CellItem it : items) {
                JComponent comp;
                // Only the first M component gets the canvas; a later M falls through to the label
                // branch.
                if (it.kind == 'M' && canvas == null) {
                    canvas = new ViewCanvas(ViewPanel.this, index);
                    canvas.setPreferredSize(new Dimension(it.width, it.height));
                    // GridBagLayout falls back to minimum sizes when the preferred ones do not
                    // fit. The canvas can then shrink to 40 pixels high, or to its set height if
                    // that is smaller, rather than to nothing.
                    canvas.setMinimumSize(new Dimension(1, Math.min(it.height, 40)));
                    comp = canvas;
                } else if (it.kind == 'B') {
                    // The one-space text gives the button its height before update sets its label.
                    javax.swing.JButton b = new javax.swing.JButton(" ");
                    b.setFont(b.getFont().deriveFont(it.fontStyle, it.fontSize));
                    b.addActionListener(e -> buttonPressed(b));
                    buttons.add(b);
                    comp = b;
                } else if (it.kind == 'T') {
                    JTextArea t = new JTextArea();
                    t.setEditable(false);
                    t.setLineWrap(true);
                    t.setOpaque(false);
                    t.setFont(t.getFont().deriveFont(it.fontStyle, it.fontSize));
                    texts.add(t);
                    comp = t;
                } else {
                    // The one-space text keeps a label's height when it has no text; update uses
                    // it for empty labels too.
                    JLabel l = new JLabel(" ", SwingConstants.CENTER);
                    l.setFont(l.getFont().deriveFont(it.fontStyle, it.fontSize));
                    labels.add(l);
                    comp = l;
                }
                add(comp, it.gbc);
            }
            // A layout without M still gets a canvas, never added to the cell, so code using
            // cell.canvas never meets null.
            if (canvas == null) {
                canvas = new ViewCanvas(ViewPanel.this, index);
            }
            // Also added to the canvas, since presses on a child with its own mouse listeners go
            // to that child and not to the cell panel.
            MouseAdapter select = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    setSelectedCellIndex(Cell.this.index);
                }
            };
            addMouseListener(select);
            canvas.addMouseListener(select);
        }

        void update() {
            // A cell with no data shows empty. Labels, texts and buttons are looked up 1-based by
            // their position among the components of their kind.
            CellData d = index < data.size() ? data.get(index) : null;
            setBackground(getMolbgOf(index));
            setBorder(index == selected ? BorderFactory.createLineBorder(Color.blue, 2)
                                        : BorderFactory.createEmptyBorder(2, 2, 2, 2));
            canvas.setBackground(getMolbgOf(index));
            canvas.setDocument(d == null ? null : d.doc);
            for (int k = 0; k < labels.size(); k++) {
                String s = d == null ? null : d.labels.get(k + 1);
                labels.get(k).setText(s == null || s.isEmpty() ? " " : s);
            }
            for (int k = 0; k < texts.size(); k++) {
                String s = d == null ? null : d.texts.get(k + 1);
                texts.get(k).setText(s == null ? "" : s);
            }
            for (int k = 0; k < buttons.size(); k++) {
                String[] b = d == null ? null : d.buttons.get(k + 1);
                javax.swing.AbstractButton button = buttons.get(k);
                // A button with no data for its position is hidden.
                button.setVisible(b != null);
                if (b != null) {
                    button.setText(b[0]);
                    button.setActionCommand(b[2]);
                    // The style and the original label are kept on the button for buttonPressed.
                    button.putClientProperty("style", b[1]);
                    button.putClientProperty("label", b[0]);
                }
            }
            repaint();
        }

        /** A play/pause button switches its label; every button tells the panel's action listeners. */
        private void buttonPressed(javax.swing.AbstractButton b) {
            if ("%P".equals(b.getClientProperty("style"))) {
                Object label = b.getClientProperty("label");
                // A play/pause button showing its original label switches to "Play", and otherwise
                // back to the original. The action event carries the same command either way.
                b.setText(b.getText().equals(label) ? "Play" : (String) label);
            }
            fireActionEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
        }
    }

    private Color getMolbgOf(int i) {
        // A colour from a per-cell molbg entry wins over the panel's.
        return cellMolbg.getOrDefault(i, getMolbg());
    }

    /** The rendering style of the view (a {@link DispOptConsts} rendering name). */
    String getRenderingStyle() {
        return getRendering();
    }

    /** Creates the File menu entry that lists the recently opened files. */
    public JMenu makeRecentFileListMenu() {
        JMenu m = beldetia.marvin.swing.BasicActions.createRecentFileListMenu();
        m.addMenuListener(new javax.swing.event.MenuListener() {
            @Override
            public void menuSelected(javax.swing.event.MenuEvent e) {
                // Rebuilt each time the menu opens, so it lists the current recent files.
                m.removeAll();
                for (String path : userSettings.getViewRecentFileList()) {
                    JMenuItem mi = new JMenuItem(new File(path).getName());
                    mi.setToolTipText(path);
                    mi.addActionListener(ev -> openMolfile(new File(path), null));
                    m.add(mi);
                }
                m.setEnabled(true);
            }

            @Override
            public void menuDeselected(javax.swing.event.MenuEvent e) {
            }

            @Override
            public void menuCanceled(javax.swing.event.MenuEvent e) {
            }
        });
        return m;
    }

    /** A menu item running {@code r}. */
    static JMenuItem item(String label, char mnemonic, Runnable r) {
        JMenuItem mi = new JMenuItem(label);
        // A mnemonic of 0 means none.
        if (mnemonic != 0) {
            mi.setMnemonic(mnemonic);
        }
        mi.addActionListener(e -> r.run());
        return mi;
    }

    /** Adds the Edit menu items. */
    public void makeEditMenu(JMenu menu) {
        menu.add(item("Copy", 'C', this::doCopy));
        menu.add(item("Copy as SMILES", 'S', this::doCopySMILES));
        menu.add(item("Copy As...", 'A', this::doCopyAs));
        menu.add(item("Paste", 'P', this::doPaste));
        menu.addSeparator();
        menu.add(item("Source", 'o', this::doSource));
        menu.addSeparator();
        menu.add(item("Preferences...", 'r', this::doPreferences));
    }

    /** Adds the View menu items. */
    public void makeViewMenu(JMenu menu) {
        menu.add(item("Reset View", 'R', this::doResetView));
        menu.add(item("Background Color...", 'B', this::doChoosebg));
        JMenu rendering = new JMenu("Rendering");
        for (String r : new String[] {DispOptConsts.WIREFRAME_RENDERING_S, DispOptConsts.STICKS_RENDERING_S,
            DispOptConsts.BALLSTICK_RENDERING_S, DispOptConsts.SPACEFILL_RENDERING_S}) {
            // Each item keeps its own rendering name.
            rendering.add(item(r, (char) 0, () -> {
                setRendering(r);
                repaintMols();
            }));
        }
        menu.add(rendering);
    }

    /** Adds the Structure menu items. */
    public void makeStructureMenu(JMenu menu) {
        menu.add(item("Clean 2D", '2', () -> doClean(2)));
        menu.add(item("Clean 3D", '3', () -> doClean(3)));
        menu.add(item("Clean Wedge Bonds", 'W', this::doClean2dWedgeBonds));
        menu.addSeparator();
        menu.add(item("Regenerate Bonds...", 'B', this::doRegenBonds));
    }
}
