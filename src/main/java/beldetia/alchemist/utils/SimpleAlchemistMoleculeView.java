package beldetia.alchemist.utils;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A fixed grid of molecule cells (rows x columns) that fills its panel, each molecule drawn with
 * the display options set, optionally with its name below. An editable view takes structures
 * dropped or pasted into a cell as text (SMILES, molfile, ...).
 */
public class SimpleAlchemistMoleculeView extends javax.swing.JPanel {

    private static final long serialVersionUID = 1L;
    private static final int LABEL_HEIGHT = 14;

    /** The table of the cells, made by {@link #getView()}. */
    protected JTable view;
    /**
     * The grid size is fixed here. rows must be at least 1, because the column count is read from
     * the first row.
     */
    private final Molecule[][] molecules;
    private final boolean editable;
    private int dispOpts = AlchemistMoleculePainter.DEFAULT_DISPLAY_OPTIONS;
    private boolean labelVisible = true;

    /** An editable view. */
    public SimpleAlchemistMoleculeView(int rows, int cols) {
        this(rows, cols, true);
    }

    public SimpleAlchemistMoleculeView(int rows, int cols, boolean editable) {
        super(new BorderLayout());
        molecules = new Molecule[rows][cols];
        this.editable = editable;
        // getView reads molecules and editable, so it must come after both are set.
        add(getView(), BorderLayout.CENTER);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The rows share the panel height: 300 px over 3 rows gives 100 px. JTable rejects
                // a row height below 1.
                view.setRowHeight(Math.max(1, getHeight() / molecules.length));
            }
        });
    }

    /** Returns the table of the cells, making it on the first call. */
    protected JTable getView() {
        // Made on the first call; the constructor calls this, so view is set from then on.
        if (view == null) {
            view = new JTable(new AbstractTableModel() {
                private static final long serialVersionUID = 1L;

                @Override
                public int getRowCount() {
                    return molecules.length;
                }

                @Override
                public int getColumnCount() {
                    return molecules[0].length;
                }

                @Override
                public Object getValueAt(int r, int c) {
                    return molecules[r][c];
                }
            });
            // No header, so the cells take the whole height.
            view.setTableHeader(null);
            // Grid lines are drawn only when there is more than one cell.
            view.setShowGrid(molecules.length * molecules[0].length > 1);
            view.setGridColor(Color.LIGHT_GRAY);
            view.setRowSelectionAllowed(false);
            // The model gives every column the class Object, so this renderer draws every cell.
            view.setDefaultRenderer(Object.class, new CellRenderer());
            if (editable) {
                // Only editable views take drops and pastes.
                view.setTransferHandler(new DropHandler());
            }
        }
        return view;
    }

    public Molecule getMolecule(int row, int col) {
        return molecules[row][col];
    }

    public void setMolecule(int row, int col, Molecule m) {
        molecules[row][col] = m;
        // The model fires no change event, so the repaint is what shows the new value. Indices
        // outside the grid throw.
        getView().repaint();
    }

    /** Empties every cell. */
    public void clear() {
        for (Molecule[] row : molecules) {
            java.util.Arrays.fill(row, null);
        }
        getView().repaint();
    }

    /** Sets the display options of the drawings (see {@link AlchemistMoleculePainter}). */
    public void setDispOpts(int opts) {
        dispOpts = opts;
        getView().repaint();
    }

    /** Shows or hides the molecule names below the drawings. */
    public void setMoleculeLabelVisible(boolean visible) {
        labelVisible = visible;
        getView().repaint();
    }

    private final class CellRenderer extends JComponent implements TableCellRenderer {
        private static final long serialVersionUID = 1L;
        private Molecule molecule;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // A null value clears the molecule left from the previous cell, since the component is
            // reused.
            molecule = (Molecule) value;
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The whole cell is painted white, so selection never shows.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (molecule == null || molecule.isEmpty()) {
                return;
            }
            String name = molecule.getName();
            boolean label = labelVisible && name != null && !name.isEmpty();
            // The 14 px strip under the drawing is kept only when a name is shown.
            int h = getHeight() - (label ? LABEL_HEIGHT : 0);
            AlchemistMoleculePainter.drawMolecule(molecule, g, getWidth(), h, dispOpts,
                    AlchemistMoleculePainter.EXTRA_DISPLAY_OPTIONS_NOT_SET);
            if (label) {
                g.setColor(Color.DARK_GRAY);
                int w = g.getFontMetrics().stringWidth(name);
                // Centered; a name wider than the cell starts at the left edge. The baseline is 3
                // px above the bottom.
                g.drawString(name, Math.max(0, (getWidth() - w) / 2), getHeight() - 3);
            }
        }
    }

    /** Takes a structure as text dropped or pasted into a cell. */
    private final class DropHandler extends TransferHandler {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean canImport(TransferSupport s) {
            return s.isDataFlavorSupported(DataFlavor.stringFlavor);
        }

        @Override
        public boolean importData(TransferSupport s) {
            int row = 0;
            int col = 0;
            if (s.isDrop()) {
                JTable.DropLocation d = (JTable.DropLocation) s.getDropLocation();
                // A drop outside the cells gives -1, clamped here to the first row or column.
                row = Math.max(0, d.getRow());
                col = Math.max(0, d.getColumn());
            } else if (view.getSelectedRow() >= 0) {
                row = view.getSelectedRow();
                col = Math.max(0, view.getSelectedColumn());
            }
            try {
                String text = (String) s.getTransferable().getTransferData(DataFlavor.stringFlavor);
                // Trimmed, so surrounding blank lines and spaces do not reach the importer.
                setMolecule(row, col, MolImporter.importMol(text.trim()));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
