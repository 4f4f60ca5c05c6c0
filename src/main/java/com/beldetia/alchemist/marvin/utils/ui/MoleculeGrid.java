package com.beldetia.alchemist.marvin.utils.ui;

import beldetia.marvin.paint.internal.MolPainterCommon;

import com.beldetia.alchemist.components.DataGrid;

import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * A table layout to display molecules.
 */
public class MoleculeGrid extends DataGrid {

    /**
     * The name of the property used to distinguish that clean is executed even
     * when it is not forced
     */
    public static final String CLEAN_FORCED = "cleanForced";
    /**
     * The molecule table cell renderer used to render the molecules
     */
    protected final MoleculeTableCellRenderer moleculeTableCellRenderer = new MoleculeTableCellRenderer();
    /**
     * True means clean is always executed
     */
    private boolean forceClean = false;

    /**
     * Creates a layout with the specified preferred visible row and column count
     * and vertical scroll bar orientation.
     *
     * @param visibleRowCount the preferred number of visible rows
     * @param visibleColumnCount the preferred number of visible columns
     */
    public MoleculeGrid(final int visibleRowCount, final int visibleColumnCount) {
        /* Call the other constructor with the default orientation VERTICAL */
        this(visibleRowCount, visibleColumnCount, SwingConstants.VERTICAL, null);
    }

    /**
     * Creates a layout with the specified preferred visible row and column count
     * and vertical scroll bar orientation.
     *
     * @param visibleRowCount the preferred number of visible rows
     * @param visibleColumnCount the preferred number of visible columns
     * @param updateStrategy strategy to update the table
     */
    public MoleculeGrid(final int visibleRowCount, final int visibleColumnCount, final UpdateStrategy updateStrategy) {
        /* Call the other constructor with the default orientation VERTICAL */
        this(visibleRowCount, visibleColumnCount, SwingConstants.VERTICAL, updateStrategy);
    }

    /**
     * Creates a layout with the specified preferred visible row and column count
     * and the given scroll bar orientation.
     *
     *
     * @param visibleRowCount the preferred number of visible rows
     * @param visibleColumnCount the preferred number of visible columns
     * @param scrollbarOrientation the orientation of the scrollbar
     */
    public MoleculeGrid(final int visibleRowCount, final int visibleColumnCount, final int scrollbarOrientation) {
        /* Call the other constructor with null update strategy */
        this(visibleRowCount, visibleColumnCount, scrollbarOrientation, null);
    }

    /**
     * Creates a layout with the specified preferred visible row and column count
     * and the given scroll bar orientation.
     *
     *
     * @param visibleRowCount the preferred number of visible rows
     * @param visibleColumnCount the preferred number of visible columns
     * @param scrollbarOrientation the orientation of the scrollbar
     * @param updateStrategy strategy to update the table
     */
    public MoleculeGrid(final int visibleRowCount, final int visibleColumnCount, final int scrollbarOrientation, final UpdateStrategy updateStrategy) {
        // The superclass is set up first so the renderer below is configured on a fully built
        // grid; the renderer field itself already exists because field initializers run right
        // after super returns.
        super(visibleRowCount, visibleColumnCount, scrollbarOrientation, updateStrategy);
        /*
         * A MolPainterCommon instance is created to obtain the current dispOpts
         * and use it for the cell renderer
         */
        final MolPainterCommon common = new MolPainterCommon();
        // Seeding the renderer from a fresh MolPainterCommon makes every grid start from the
        // painter's default display options rather than from zero flags.
        moleculeTableCellRenderer.setDispOpts(common.getDispopts());
        moleculeTableCellRenderer.setDispOptsExt(common.getDispoptsExt());
        /* Set label align */
        moleculeTableCellRenderer.setVerticalTextPosition(SwingConstants.CENTER);
        // Both text and alignment are centered so a NotDisplayable message sits in the middle of
        // an otherwise empty cell.
        moleculeTableCellRenderer.setHorizontalTextPosition(SwingConstants.CENTER);
        moleculeTableCellRenderer.setVerticalAlignment(SwingConstants.CENTER);
        moleculeTableCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    }

    /**
     * Sets the specified 'disp opts' on the molecule painter.
     *
     * @param dispOpts New disp opts
     *
     * @see beldetia.marvin.MolData#setDispopts(int)
     */
    public void setDispOpts(final int dispOpts) {
        // The renderer is shared by all cells, so this changes every molecule drawn; no repaint is
        // triggered here, unlike the label position setters.
        moleculeTableCellRenderer.setDispOpts(dispOpts);
    }

    /**
     * Sets the specified part of the disp opts to the specified value.
     * <p>
     * Supplied dispopts and mask are '&ed' and the flags denoted by 1 are
     * altered.
     * </p>
     * <h3>Example</h3>
     *
     * <pre>
     * molecTableCellRenderer.setDispOpts(DISP_DEFAULT | DISP_NOATOM, DISP_DEFAULT | DISP_HIDE);
     * </pre>
     *
     * The result of this call is: <br/>
     * <var>
     * moleculTableCellRenderer.getDispOpts(); // DISP_DEFAULT | DISP_NOATOM
     * </var>
     *
     * @param dispOpts to set
     * @param mask part to set
     * @see
     * beldetia.marvin.MolPrinter#setDispopts(int, int)
     * beldetia.marvin.MolData#setDispopts(int, int)
     */
    public void setDispOpts(final int dispOpts, final int mask) {
        // Only the bits set in mask are replaced; the other display flags keep their current
        // values.
        moleculeTableCellRenderer.setDispOpts(dispOpts, mask);
    }

    /**
     * Returns the disp opts.
     *
     * @return The dispOpts
     */
    public int getDispOpts() {
        // Reads straight from the shared renderer, so it always reflects the last value set
        // through either overload.
        return moleculeTableCellRenderer.getDispOpts();
    }

    /**
     * Sets the specified 'disp opts ext' on the molecule painter.
     *
     * @param dispOptsExt New disp opts Ext
     */
    public void setDispOptsExt(final int dispOptsExt) {
        // Applies to every cell because all cells share one renderer; the table is not repainted
        // here.
        moleculeTableCellRenderer.setDispOptsExt(dispOptsExt);
    }

    /**
     * Sets the specified part of the disp opts to the specified value.
     * <p>
     * Supplied dispopts and mask are '&ed' and the flags denoted by 1 are
     * altered.
     * </p>
     * <h3>Example</h3>
     *
     * <pre>
     * clusterTable.setDispOptsExt(DISP_DEFAULT | DISP_NOATOM, DISP_DEFAULT | DISP_HIDE);
     * </pre>
     *
     * The result of this call is: <br/>
     * <var>
     * molecTableCellRenderer.getDispOpts(); // DISP_DEFAULT | DISP_NOATOM
     * </var>
     *
     * @param dispOptsExt to set
     * @param mask part to set
     * @see beldetia.marvin.MolPainter#setDispoptsExt(int, int)
     */
    public void setDispOptsExt(final int dispOptsExt, final int mask) {
        // Only the bits set in mask change; all other extended flags are left as they were.
        moleculeTableCellRenderer.setDispOptsExt(dispOptsExt, mask);
    }

    /**
     * Returns the disp opts ext.
     *
     * @return The dispOptsExt
     */
    public int getDispOptsExt() {
        return moleculeTableCellRenderer.getDispOptsExt();
    }

    /**
     * Set force clean value
     *
     * @param forceClean new clean status
     */
    public void setCleanForced(final boolean forceClean) {
        // The old value is captured before assignment so listeners get a real before and after
        // pair; setting the same value fires no event, since equal old and new values are ignored
        // by property change support.
        final boolean oldValue = isCleanForced();
        this.forceClean = forceClean;
        // The event carries the CLEAN_FORCED name so listeners can tell this change apart from
        // other grid properties.
        propertyChangeSupport.firePropertyChange(CLEAN_FORCED, oldValue, forceClean);
    }

    /**
     * Get the current clean status
     *
     * @return the clean status
     */
    public boolean isCleanForced() {
        return forceClean;
    }

    /**
     * Sets the molecule labels visibility
     *
     * @param show visibility
     */
    public void setLabelVisible(final boolean show) {
        // Changing visibility alters the border reserved for the label on the next render, but no
        // repaint is requested here.
        moleculeTableCellRenderer.setLabelVisible(show);
    }

    /**
     * Gets the molecule labels visibility
     *
     * @return visibility
     */
    public boolean isLabelVisible() {
        return moleculeTableCellRenderer.isLabelVisible();
    }

    /**
     * Sets the horizontal label position
     *
     * @param horizontalLabelPosition position
     */
    public void setHorizontalLabelPosition(final int horizontalLabelPosition) {
        // An invalid constant throws IllegalArgumentException in the renderer before the repaint
        // is reached, so the table keeps its old look.
        moleculeTableCellRenderer.setHorizontalLabelPosition(horizontalLabelPosition);
        // A repaint is needed because the renderer only reads the position while painting.
        getTable().repaint();
    }

    /**
     * Gets the horizontal label position
     *
     * @return position
     */
    public int getHorizontalLabelPosition() {
        return moleculeTableCellRenderer.getHorizontalLabelPosition();
    }

    /**
     * Sets the vertical label position
     *
     * @param verticalLabelPosition position
     */
    public void setVerticalLabelPosition(final int verticalLabelPosition) {
        // Only TOP or BOTTOM are accepted; any other value throws before the repaint.
        moleculeTableCellRenderer.setVerticalLabelPosition(verticalLabelPosition);
        // Repainting is required because the border height and the label y position are both
        // derived from this value during rendering.
        getTable().repaint();
    }

    /**
     * Gets the vertical label position
     *
     * @return position
     */
    public int getVerticalLabelPosition() {
        return moleculeTableCellRenderer.getVerticalLabelPosition();
    }

    /**
     * {@inheritDoc }
     *
     * Update the cell labels.
     *
     * @param row the row index
     * @param column the column index
     */
    @Override
    protected TableCellRenderer getCellRenderer(final int row, final int column) {
        // The single shared renderer is given this cell's label just before it is returned, so the
        // text must be set on every call or the previous cell's number would show.
        moleculeTableCellRenderer.setLabelText(getLabelForCell(row, column));
        return moleculeTableCellRenderer;
    }

    /**
     * Get the current display index of the cell
     *
     * @param row the row index
     * @param column the column index
     * @return the index of the cell
     */
    protected String getLabelForCell(final int row, final int column) {
        // A negative scroll value is clamped to 0 so labels never drop below 1.
        int startRow = Math.max(getScrollBar().getValue(), 0);
        final int x;
        final int y;
        if (SwingConstants.VERTICAL == getScrollBarOrientation()) {
            /*
             * If vertical orientation is used the visible rows depends on the scrolling
             * and each row has the same number of items so the full calculation is:
             * SCROLL_POSITION * VISIBLE_COLUMNS + CURRENT_ROW * VISIBLE_COLUMNS + CURRENT_COLUMN
             */
            x = startRow * getVisibleColumnsCount();
            // With 4 visible columns, scroll value 2, row 1 and column 3: x = 8, y = 7, giving
            // label 16.
            y = row * getVisibleColumnsCount() + column;
        } else {
            /*
             * If horizontal orientation is used the visible columns depends on the scrolling
             * and each column has the same number of items so the full calculation is:
             * SCROLL_POSITION * VISIBLE_ROWS + CURRENT_COLUMN * VISIBLE_ROWS + CURRENT_ROW
             */
            x = startRow * getVisibleRowsCount();
            // With 3 visible rows, scroll value 1, column 2 and row 0: x = 3, y = 6, giving label
            // 10.
            y = column * getVisibleRowsCount() + row;
        }
        /* Start indexing from 1 */
        return String.valueOf(x + y + 1);
    }


}
