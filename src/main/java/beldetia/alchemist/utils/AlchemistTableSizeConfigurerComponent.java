package beldetia.alchemist.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Grid size picker of the molecule tables (shown in a popup): a grid of up to maxRows x maxCols
 * cells in which the mouse marks the size from the top left corner; a click takes the marked
 * size as the current one and notifies the listener.
 */
public class AlchemistTableSizeConfigurerComponent extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Cell side, gap between cells and height of the text strip under the grid, all in pixels.
     */
    private static final int CELL = 16;
    private static final int GAP = 2;
    private static final int LABEL = 18;

    private final ActionListener listener;
    private final int maxRows;
    private final int maxCols;
    private int rows;
    private int cols;
    private int markedRows;
    private int markedCols;

    /**
     * @param listener notified when a size is chosen
     * @param rowCount the current row count
     * @param colCount the current column count
     * @param maxRowCount the largest row count offered
     * @param maxColCount the largest column count offered
     */
    public AlchemistTableSizeConfigurerComponent(ActionListener listener, int rowCount, int colCount,
            int maxRowCount, int maxColCount) {
        this.listener = listener;
        maxRows = maxRowCount;
        maxCols = maxColCount;
        // The maximum fields must be set first, because the setters clamp against them.
        setCurrentRowCount(rowCount);
        setCurrentColCount(colCount);
        setBackground(Color.WHITE);
        // Each cell takes 18 px with its gap, so 10 columns give 2 + 10 * 18 = 182 px; the height
        // adds the text strip.
        setPreferredSize(new Dimension(GAP + maxCols * (CELL + GAP), GAP + maxRows * (CELL + GAP) + LABEL));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // The pointer position is mapped to a cell count: x = 40 gives 40 / 18 + 1 = 3
                // columns. The count is kept between 1 and the maximum, also in gaps and past the
                // grid.
                markedCols = Math.max(1, Math.min(maxCols, e.getX() / (CELL + GAP) + 1));
                markedRows = Math.max(1, Math.min(maxRows, e.getY() / (CELL + GAP) + 1));
                repaint();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // The mark is taken again from the click point, in case no move event came before
                // the click.
                mouseMoved(e);
                rows = markedRows;
                cols = markedCols;
                // The command string is "rowsxcols", e.g. "3x4".
                listener.actionPerformed(new ActionEvent(AlchemistTableSizeConfigurerComponent.this,
                        ActionEvent.ACTION_PERFORMED, rows + "x" + cols));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public int getCurrentRowCount() {
        return rows;
    }

    public int getCurrentColCount() {
        return cols;
    }

    /** Sets the current row count (kept within 1 and the maximum) and marks it. */
    public void setCurrentRowCount(int n) {
        // The mark is reset too, so the grid shows the new current size.
        rows = markedRows = Math.max(1, Math.min(maxRows, n));
        repaint();
    }

    /** Sets the current column count (kept within 1 and the maximum) and marks it. */
    public void setCurrentColCount(int n) {
        cols = markedCols = Math.max(1, Math.min(maxCols, n));
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        for (int r = 0; r < maxRows; r++) {
            for (int c = 0; c < maxCols; c++) {
                int x = GAP + c * (CELL + GAP);
                int y = GAP + r * (CELL + GAP);
                g.setColor(r < markedRows && c < markedCols ? new Color(0xb0c8f0) : Color.WHITE);
                g.fillRect(x, y, CELL, CELL);
                g.setColor(Color.GRAY);
                g.drawRect(x, y, CELL, CELL);
            }
        }
        g.setColor(Color.BLACK);
        // The baseline is 5 px above the bottom of the text strip.
        g.drawString(markedRows + " x " + markedCols, GAP, GAP + maxRows * (CELL + GAP) + LABEL - 5);
    }
}
