package beldetia.clustering.gui.component;

import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A grid of structure cells, each with the drawn structure and a text under it, that shows the
 * nodes marked in the dendrogram. The cell background tells the kind of node: top-level
 * cluster, inner cluster, or input structure.
 */
public class MViewTablePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Background of top-level clusters. */
    public static Color topLevelColor = new Color(0xdde8ff);
    /** Background of inner clusters. */
    public static Color innerLevelColor = new Color(0xeef4e0);

    private static final int COLUMNS = 4;
    private static final int CELL = 170;

    /** The grid. */
    public final JTable mviewTable;
    private final List<Molecule> molecules = new ArrayList<>();
    private final List<Integer> flags = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<Image> images = new ArrayList<>();
    private boolean displayProperties = true;

    public MViewTablePanel() {
        super(new BorderLayout());
        mviewTable = new JTable(new AbstractTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getRowCount() {
                return (molecules.size() + COLUMNS - 1) / COLUMNS;
            }

            @Override
            public int getColumnCount() {
                return COLUMNS;
            }

            @Override
            public Object getValueAt(int r, int c) {
                int i = r * COLUMNS + c;
                return i < molecules.size() ? i : null;
            }
        });
        mviewTable.setTableHeader(null);
        mviewTable.setRowHeight(CELL);
        mviewTable.setDefaultRenderer(Object.class, new CellRenderer());
        add(new JScrollPane(mviewTable), BorderLayout.CENTER);
    }

    /** Empties the grid. */
    public void clear() {
        molecules.clear();
        flags.clear();
        texts.clear();
        images.clear();
        refresh();
    }

    /** Sets the number of cells. */
    public void setMolCount(int n) {
        while (molecules.size() < n) {
            molecules.add(null);
            flags.add(2);
            texts.add("");
            images.add(null);
        }
        while (molecules.size() > n) {
            int last = molecules.size() - 1;
            molecules.remove(last);
            flags.remove(last);
            texts.remove(last);
            images.remove(last);
        }
        refresh();
    }

    /**
     * Sets the structure of a cell.
     * @param flag 0 top-level cluster, 1 inner cluster, 2 input structure
     */
    public void setMolecule(int i, Molecule m, int flag) {
        molecules.set(i, m);
        flags.set(i, flag);
        images.set(i, null);
        refresh();
    }

    /** Sets the text of a cell. */
    public void setText(int i, String text) {
        texts.set(i, text);
        refresh();
    }

    /** Tells whether the cell texts include the properties. */
    public boolean isDisplayProperties() {
        return displayProperties;
    }

    public void setDisplayProperties(boolean b) {
        displayProperties = b;
    }

    /** Returns the index of the cell at the point of the grid, -1 if none. */
    public int getActiveCellIndex(Point p) {
        int r = mviewTable.rowAtPoint(p);
        int c = mviewTable.columnAtPoint(p);
        int i = r < 0 || c < 0 ? -1 : r * COLUMNS + c;
        return i < molecules.size() ? i : -1;
    }

    private void refresh() {
        ((AbstractTableModel) mviewTable.getModel()).fireTableDataChanged();
    }

    private Image image(int i) {
        if (images.get(i) == null && molecules.get(i) != null) {
            Color bg = flags.get(i) == 0 ? topLevelColor : flags.get(i) == 1 ? innerLevelColor : Color.WHITE;
            String hex = String.format("#%06x", bg.getRGB() & 0xffffff);
            images.set(i, (Image) molecules.get(i).toObject("image:w" + (CELL - 10) + ",h" + (CELL - 40) + "," + hex));
        }
        return images.get(i);
    }

    private class CellRenderer extends JPanel implements TableCellRenderer {
        private static final long serialVersionUID = 1L;
        private final JLabel picture = new JLabel();
        private final JLabel caption = new JLabel("", SwingConstants.CENTER);

        CellRenderer() {
            super(new BorderLayout());
            add(picture, BorderLayout.CENTER);
            add(caption, BorderLayout.SOUTH);
            picture.setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (value == null) {
                picture.setIcon(null);
                caption.setText("");
                setBackground(Color.WHITE);
                return this;
            }
            int i = (Integer) value;
            int f = flags.get(i);
            setBackground(f == 0 ? topLevelColor : f == 1 ? innerLevelColor : Color.WHITE);
            Image img = image(i);
            picture.setIcon(img == null ? null : new ImageIcon(img));
            String t = texts.get(i);
            caption.setText("<html>" + t.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>");
            return this;
        }
    }
}
