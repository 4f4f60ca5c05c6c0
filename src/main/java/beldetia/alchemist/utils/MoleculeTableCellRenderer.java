package beldetia.alchemist.utils;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer drawing a {@link Molecule} cell value fitted into the cell; other values
 * and empty molecules give an empty cell.
 */
public class MoleculeTableCellRenderer extends JPanel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;
    /** Small structures are not drawn larger than this scale (pixels per bond length). */
    private static final double MAX_SCALE = 28;

    /**
     * One printer serves every cell; each call hands it the molecule to draw.
     */
    private final MolPrinter printer = new MolPrinter();
    private Molecule molecule;

    public MoleculeTableCellRenderer() {
        printer.setImplicitH("off");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Reset on every call, so a cell that is not a molecule never shows the previous cell's
        // structure.
        molecule = value instanceof Molecule && !((Molecule) value).isEmpty() ? (Molecule) value : null;
        if (molecule != null) {
            printer.setMol(molecule);
        }
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        // The printer's background follows the cell's selection state.
        printer.setBackgroundColor(getBackground());
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (molecule != null) {
            Dimension size = getSize();
            // maxScale fits the structure to the cell; the cap keeps small molecules from being
            // blown up.
            printer.setScale(Math.min(printer.maxScale(size), MAX_SCALE));
            printer.paint(g, new Rectangle(size));
        }
    }
}
