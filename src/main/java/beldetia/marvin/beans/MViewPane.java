package beldetia.marvin.beans;

import beldetia.marvin.MolPrinter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Swing bean that shows molecules in a table of cells. The table is set up by parameters given to
 * {@link #setParams(String)}, either one {@code key:value} pair or {@code key=value} lines:
 * <ul>
 * <li>{@code rows}, {@code cols}, {@code visibleRows}: the table size and how many rows the
 * scroll pane shows at once;</li>
 * <li>{@code layout} (or {@code layout0}): the components of a cell,
 * {@code :rows:cols:K:row:col:height:width[:anchor:fill:weightx:weighty]...} where K is
 * {@code M} (molecule) or {@code L} (label) and the optional part is a grid bag constraint
 * (anchor {@code c n ne e se s sw w nw}, fill {@code b h v n});</li>
 * <li>{@code param} (or {@code param0}): component sizes in the layout's order,
 * {@code :M:width:height} and {@code :L:fontsize[b][i]};</li>
 * <li>{@code cellN_K}: the text of the K-th label of cell N (cells count row by row from 0);</li>
 * <li>{@code molbg}: the molecule background, {@code #rrggbb} optionally followed by
 * {@code ,N:#rrggbb} overrides for single cells; {@code background}: the colour between and
 * around the molecules; {@code border}: the width of the lines between cells.</li>
 * </ul>
 * Each molecule is drawn with {@link MolPrinter}, scaled to fit its cell.
 */
public class MViewPane extends JPanel {

    /** One component of the cell layout. */
    private static final class CellItem {
        char kind;
        GridBagConstraints gbc = new GridBagConstraints();
        int width = 200;
        int height = 200;
        float fontSize = 12f;
        int fontStyle = Font.PLAIN;
    }

    /** Largest magnification when a molecule is fitted to its cell, so small molecules keep a normal size. */
    private static final double MAX_FIT_SCALE = 28;

    private int rows = 1;
    private int cols = 1;
    private int visibleRows = 0;
    private List<CellItem> items = defaultLayout();
    private int borderWidth = 0;
    private double tabScale = -1;
    private int debug = 0;
    private Color molbg = Color.white;
    private Color background = Color.lightGray;
    private final Map<Integer, Color> cellMolbg = new HashMap<>();
    private final Map<Integer, Molecule> molecules = new HashMap<>();
    private final Map<String, String> labels = new HashMap<>();
    private final Map<Integer, Color> atomSetColors = new HashMap<>();
    private final Map<Integer, Color> bondSetColors = new HashMap<>();
    private File file;

    private final TablePanel table = new TablePanel();
    private final JScrollPane scroll = new JScrollPane(table);
    private final List<Cell> cells = new ArrayList<>();

    public MViewPane() {
        super(new java.awt.BorderLayout());
        add(scroll, java.awt.BorderLayout.CENTER);
        scroll.setBorder(null);
        rebuild();
    }

    /**
     * Reads view parameters: a single {@code key:value} pair, or properties text with
     * {@code key=value} lines ('#' starts a comment). Unknown keys are ignored.
     */
    public void setParams(String params) {
        boolean structural = false;
        for (String line : params.split("\\r?\\n")) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            int eq = s.indexOf('=');
            int colon = s.indexOf(':');
            int sep = eq < 0 ? colon : colon < 0 ? eq : Math.min(eq, colon);
            if (sep < 0) {
                continue;
            }
            structural |= setParam(s.substring(0, sep).trim(), s.substring(sep + 1));
        }
        if (structural) {
            rebuild();
        } else {
            refresh();
        }
    }

    /** Applies one parameter; returns true if the table must be rebuilt. */
    private boolean setParam(String key, String value) {
        String v = value.trim();
        switch (key) {
            case "rows":
                rows = Math.max(1, Integer.parseInt(v));
                return true;
            case "cols":
                cols = Math.max(1, Integer.parseInt(v));
                return true;
            case "visibleRows":
                visibleRows = Integer.parseInt(v);
                return true;
            case "layout":
            case "layout0":
                items = parseLayout(value);
                return true;
            case "param":
            case "param0":
                parseSizes(value);
                return true;
            case "border":
                borderWidth = Integer.parseInt(v);
                return true;
            case "background":
                setBackground(Color.decode(v));
                return false;
            case "molbg":
                String[] parts = v.split(",");
                molbg = Color.decode(parts[0].trim());
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].split(":");
                    cellMolbg.put(Integer.parseInt(kv[0].trim()), Color.decode(kv[1].trim()));
                }
                return false;
            default:
                if (key.startsWith("cell") && key.indexOf('_') > 4) {
                    int u = key.indexOf('_');
                    int cell = Integer.parseInt(key.substring(4, u));
                    int k = Integer.parseInt(key.substring(u + 1));
                    labels.put(cell + "_" + k, value);
                }
                return false;
        }
    }

    /** Splits a ':'-separated layout or param value into groups, each starting with its kind letter. */
    private static List<List<String>> groups(String value) {
        List<List<String>> res = new ArrayList<>();
        List<String> head = new ArrayList<>();
        List<String> cur = head;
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

    private static List<CellItem> parseLayout(String value) {
        List<CellItem> list = new ArrayList<>();
        for (List<String> g : groups(value)) {
            CellItem it = new CellItem();
            it.kind = g.get(0).charAt(0);
            GridBagConstraints c = it.gbc;
            c.gridy = Integer.parseInt(g.get(1));
            c.gridx = Integer.parseInt(g.get(2));
            c.gridheight = Integer.parseInt(g.get(3));
            c.gridwidth = Integer.parseInt(g.get(4));
            if (g.size() >= 9) {
                c.anchor = anchor(g.get(5));
                c.fill = fill(g.get(6));
                c.weightx = Double.parseDouble(g.get(7));
                c.weighty = Double.parseDouble(g.get(8));
            } else {
                c.fill = it.kind == 'M' ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
                c.weightx = 1;
                c.weighty = it.kind == 'M' ? 1 : 0;
            }
            list.add(it);
        }
        return list;
    }

    /** Gives the n-th size entry of a kind to the n-th layout component of that kind. */
    private void parseSizes(String value) {
        Map<Character, Integer> seen = new HashMap<>();
        for (List<String> g : groups(value)) {
            char kind = g.get(0).charAt(0);
            int n = seen.merge(kind, 1, Integer::sum) - 1;
            CellItem it = nthItem(kind, n);
            if (it == null) {
                continue;
            }
            if (kind == 'M' && g.size() >= 3) {
                it.width = Integer.parseInt(g.get(1));
                it.height = Integer.parseInt(g.get(2));
            } else if (g.size() >= 2 && !g.get(1).isEmpty()) {
                String f = g.get(1);
                int end = 0;
                while (end < f.length() && (Character.isDigit(f.charAt(end)) || f.charAt(end) == '.')) {
                    end++;
                }
                it.fontSize = Float.parseFloat(f.substring(0, end));
                it.fontStyle = (f.indexOf('b', end) >= 0 ? Font.BOLD : 0)
                        | (f.indexOf('i', end) >= 0 ? Font.ITALIC : 0);
            }
        }
    }

    private CellItem nthItem(char kind, int n) {
        for (CellItem it : items) {
            if (it.kind == kind && n-- == 0) {
                return it;
            }
        }
        return null;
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
            default: return GridBagConstraints.CENTER;
        }
    }

    private static int fill(String s) {
        switch (s) {
            case "b": return GridBagConstraints.BOTH;
            case "h": return GridBagConstraints.HORIZONTAL;
            case "v": return GridBagConstraints.VERTICAL;
            default: return GridBagConstraints.NONE;
        }
    }

    private static List<CellItem> defaultLayout() {
        return parseLayout(":1:1:M:0:0:1:1:c:b:1:1");
    }

    /** Recreates the cells after a change of table size or cell layout. */
    private void rebuild() {
        table.removeAll();
        cells.clear();
        table.setLayout(new GridLayout(rows, cols, borderWidth, borderWidth));
        table.setBorder(BorderFactory.createEmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth));
        for (int i = 0; i < rows * cols; i++) {
            Cell c = new Cell(i);
            cells.add(c);
            table.add(c);
        }
        refresh();
        revalidate();
    }

    /** Applies colours, labels and molecules to the existing cells. */
    private void refresh() {
        table.setBackground(Color.gray);
        scroll.getViewport().setBackground(background);
        for (Cell c : cells) {
            c.update();
        }
        repaint();
    }

    /** The key of the k-th (1-based) label of a cell in the label map. */
    private static String labelKey(int cell, int k) {
        return cell + "_" + k;
    }

    /** Sets the molecule of cell {@code i}; the set colours given so far go to its document. */
    public void setM(int i, Molecule m) {
        if (m == null) {
            molecules.remove(i);
        } else {
            molecules.put(i, m);
            applySetColors(m);
        }
        if (i < cells.size()) {
            cells.get(i).update();
        }
    }

    /** Returns the molecule of cell {@code i}, or null if the cell is empty. */
    public Molecule getM(int i) {
        return molecules.get(i);
    }

    /** Sets the text of the first label of cell {@code i}. */
    public void setL(int i, String s) {
        labels.put(labelKey(i, 1), s);
        if (i < cells.size()) {
            cells.get(i).update();
        }
    }

    /** Returns the documents of the molecules in cell order; empty cells give null entries. */
    public MDocument[] getDocuments() {
        MDocument[] docs = new MDocument[rows * cols];
        for (Map.Entry<Integer, Molecule> e : molecules.entrySet()) {
            if (e.getKey() < docs.length) {
                Molecule m = e.getValue();
                docs[e.getKey()] = m.getDocument() != null ? m.getDocument() : new MDocument(m);
            }
        }
        return docs;
    }

    /** Colour of the atoms whose set sequence number is {@code set}, in every cell. */
    public void setAtomSetColor(int set, Color color) {
        atomSetColors.put(set, color);
        molecules.values().forEach(this::applySetColors);
        refresh();
    }

    /** Colour of the bonds whose set sequence number is {@code set}, in every cell. */
    public void setBondSetColor(int set, Color color) {
        bondSetColors.put(set, color);
        molecules.values().forEach(this::applySetColors);
        refresh();
    }

    private void applySetColors(Molecule m) {
        MDocument doc = m.getDocument() != null ? m.getDocument() : new MDocument(m);
        for (Map.Entry<Integer, Color> e : atomSetColors.entrySet()) {
            doc.setAtomSetRGB(e.getKey(), e.getValue().getRGB());
            doc.setAtomSetColorMode(e.getKey(), 1);
        }
        for (Map.Entry<Integer, Color> e : bondSetColors.entrySet()) {
            doc.setBondSetRGB(e.getKey(), e.getValue().getRGB());
            doc.setBondSetColorMode(e.getKey(), 1);
        }
    }

    /** Background of the molecule cells that have no colour of their own. */
    public void setMolbg(Color c) {
        molbg = c;
        refresh();
    }

    /** Colour around the molecules: the labels and the table's margins. */
    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        background = c;
        if (cells != null) {
            refresh();
        }
    }

    /** Width of the lines between the cells. */
    public void setBorderWidth(int w) {
        borderWidth = w;
        rebuild();
    }

    /** Uniform magnification of the molecules, or -1 to fit each molecule to its cell. */
    public void setTabScale(double scale) {
        tabScale = scale;
        repaint();
    }

    /** Debug level; above 0 the pane reports parameter and painting errors on stderr. */
    public void setDebug(int level) {
        debug = level;
    }

    /** The file the shown molecules come from, or null. */
    public File getFile() {
        return file;
    }

    public void setFile(File f) {
        file = f;
    }

    /** Shows an error message in a dialog over the pane; the exception is printed at debug level. */
    public void showErrorDialog(String msg, Exception ex) {
        if (debug > 0 && ex != null) {
            ex.printStackTrace();
        }
        JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /** The table of cells; shows {@code visibleRows} rows in the scroll pane. */
    private final class TablePanel extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            Dimension d = getPreferredSize();
            if (visibleRows > 0 && visibleRows < rows) {
                d = new Dimension(d.width, d.height * visibleRows / rows);
            }
            return d;
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
            return orientation == SwingConstants.VERTICAL ? r.height : r.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /** Rows keep their preferred height (the cell size) and scroll when they don't fit. */
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return getParent().getHeight() >= getPreferredSize().height;
        }
    }

    /** One cell: its molecule and label components placed by the cell layout. */
    private final class Cell extends JPanel {
        private final int index;
        private final List<MolView> views = new ArrayList<>();
        private final List<JLabel> cellLabels = new ArrayList<>();

        Cell(int index) {
            super(new GridBagLayout());
            this.index = index;
            for (CellItem it : items) {
                JComponent comp;
                if (it.kind == 'M') {
                    MolView v = new MolView();
                    v.setPreferredSize(new Dimension(it.width, it.height));
                    // A narrow cell shrinks the drawing, not the molecule's height.
                    v.setMinimumSize(new Dimension(1, it.height));
                    views.add(v);
                    comp = v;
                } else {
                    JLabel l = new JLabel(" ", SwingConstants.CENTER);
                    l.setFont(l.getFont().deriveFont(it.fontStyle, it.fontSize));
                    cellLabels.add(l);
                    comp = l;
                }
                add(comp, it.gbc);
            }
        }

        void update() {
            setBackground(background);
            Color bg = cellMolbg.getOrDefault(index, molbg);
            for (MolView v : views) {
                v.setBackground(bg);
                v.setMolecule(molecules.get(index));
            }
            for (int k = 0; k < cellLabels.size(); k++) {
                String s = labels.get(labelKey(index, k + 1));
                cellLabels.get(k).setText(s == null || s.isEmpty() ? " " : s);
            }
            repaint();
        }
    }

    /** Draws one molecule with {@link MolPrinter}, fitted to the component unless a scale is set. */
    private final class MolView extends JComponent {
        private Molecule mol;

        MolView() {
            setOpaque(true);
        }

        void setMolecule(Molecule m) {
            mol = m;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            if (mol == null || mol.getAtomCount() == 0) {
                return;
            }
            Insets in = getInsets();
            Rectangle r = new Rectangle(in.left, in.top, getWidth() - in.left - in.right,
                    getHeight() - in.top - in.bottom);
            try {
                // The printer clones the document, so it is made at paint time to show the
                // current set colours and fonts.
                MolPrinter p = new MolPrinter(mol);
                p.setSetColoringEnabled(true);
                p.setAtomMappingVisible(true);
                p.setBackgroundColor(getBackground());
                p.setScale(tabScale > 0 ? tabScale : Math.min(p.maxScale(r), MAX_FIT_SCALE));
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                p.paint(g2, r);
            } catch (RuntimeException ex) {
                if (debug > 0) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
