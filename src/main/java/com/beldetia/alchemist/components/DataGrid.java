package com.beldetia.alchemist.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Class of visual component containing grid of table.
 *
 */
public class DataGrid {

    /**
     * Keyboard scrolling that drives the scroll bar value directly. It only takes effect after
     * enable() registers it on the table.
     */
    public class ManualScrollKeyAdapter extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            int value = 0;

            value = getScrollBar().getValue();

            switch (e.getKeyCode()) {
                case java.awt.event.KeyEvent.VK_DOWN:
                case java.awt.event.KeyEvent.VK_RIGHT:
                    // Down and Right share a case, but only the arrow that matches the scroll bar
                    // orientation moves it, one step at a time, clamped to the maximum.
                    if ((e.getKeyCode() == java.awt.event.KeyEvent.VK_DOWN && DataGrid.this.getScrollBarOrientation() == SwingConstants.VERTICAL) ||
                            (e.getKeyCode() == java.awt.event.KeyEvent.VK_RIGHT && DataGrid.this.getScrollBarOrientation() == SwingConstants.HORIZONTAL)) {
                        value = Math.min(value + 1, getScrollBar().getMaximum());
                    }
                    break;
                case java.awt.event.KeyEvent.VK_HOME:
                    value = getScrollBar().getMinimum();
                    break;
                case java.awt.event.KeyEvent.VK_END:
                    value = getScrollBar().getMaximum();
                    break;
                case java.awt.event.KeyEvent.VK_PAGE_DOWN:
                    // Page Down advances by one page, which is the visible column count for a
                    // horizontal bar and the visible row count for a vertical one. For example,
                    // value 10 with 5 visible rows gives 15, clamped to the maximum.
                    value = Math.min(value +
                            (DataGrid.this.getScrollBarOrientation() == SwingConstants.HORIZONTAL ? DataGrid.this.getVisibleColumnsCount() : DataGrid.this.getVisibleRowsCount()),
                            getScrollBar().getMaximum());
                    break;
                case java.awt.event.KeyEvent.VK_UP:
                case java.awt.event.KeyEvent.VK_LEFT:
                    if ((e.getKeyCode() == java.awt.event.KeyEvent.VK_UP && DataGrid.this.getScrollBarOrientation() == SwingConstants.VERTICAL) ||
                            (e.getKeyCode() == java.awt.event.KeyEvent.VK_LEFT && DataGrid.this.getScrollBarOrientation() == SwingConstants.HORIZONTAL)) {
                        value = Math.max(value - 1, getScrollBar().getMinimum());
                    }
                    break;
                case java.awt.event.KeyEvent.VK_PAGE_UP:
                    value = Math.max(value -
                            (DataGrid.this.getScrollBarOrientation() == SwingConstants.HORIZONTAL ? DataGrid.this.getVisibleColumnsCount() : DataGrid.this.getVisibleRowsCount()),
                            getScrollBar().getMinimum());
                    break;
                // Other keys return without touching the scroll bar.
                default:
                    return;
            }

            // Setting the value fires the scroll bar's adjustment listener, which forwards to the
            // update strategy and refreshes the view.
            getScrollBar().setValue(value);
        }

        /**
         * Registering twice adds the same listener twice, so each key press would be handled
         * twice.
         */
        public void enable() {
            getTable().addKeyListener(this);
        }

        public void disable() {
            getTable().removeKeyListener(this);
        }
    }

    /**
     * Interface for updating the datagrid's content.
     *
     */
    public interface UpdateStrategy {

        public void updateGrid();

        public void scrollBarValueChanged(AdjustmentEvent e);

        public void updateScrollBar();
    }

    public static final String VISIBLE_ROWS_COUNT = "visibleRowsCount";
    public static final String VISIBLE_COLUMNS_COUNT = "visibleColumnsCount";
    public static final String SCROLL_BAR_ORIENTATION = "scrollBarOrientation";
    /**
     * Only HORIZONTAL and VERTICAL are accepted, and only the setter checks this. The constructors
     * store any value as given.
     */
    private static final String INVALID_ORIENTATION = "Invalid scroll mode. One of SwingConstants.HORIZONTAL or SwingConstants.VERTICAL is required.";
    protected final static String TABLE_CONSTRAINT = "tableConstraint";
    protected final static String WAIT_CONSTRAINT = "waitConstraint";
    private static final TableCellRenderer DEFAULT_CELL_RENDERER = new DefaultTableCellRenderer();
    private JTable table = null;
    private JScrollBar scrollBar = null;
    private JPanel mainPanel = null;
    private WaitPanel waitPanel = null;
    protected JPanel tableContainer = null;
    protected final CardLayout tableContainerLayout = new CardLayout();
    private ProgressLabel progressLabel = null;
    private int rows = 0;
    private int columns = 0;
    private int scrollBarOrientation;
    protected final PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);
    protected int dataCount = 0;
    protected UpdateStrategy updateStrategy = null;
    protected ManualScrollKeyAdapter manualScrollKeyAdapter = null;

    /**
     * Creates new instance with defined number of visible rows and columns and
     * with default vertical scroll bar.
     *
     * @param rows Initial number of visible rows.
     * @param columns Initial number of visible columns.
     */
    public DataGrid(int rows, int columns) {
        this(rows, columns, SwingConstants.VERTICAL);
    }

    /**
     * Creates new instance with defined number of visible rows and columns and
     * with defined scroll bar orientation.
     *
     * @param rows Initial number of visible rows.
     * @param columns Initial number of visible columns.
     * @param scrollBarOrientation Scroll bar orientation. Must be
     * SwingConstants.VERTICAL or SwingConstants.HORIZONTAL.
     * @see javax.swing.SwingConstants#VERTICAL
     * @see javax.swing.SwingConstants#HORIZONTAL
     */
    public DataGrid(int rows, int columns, int scrollBarOrientation) {
        this(rows, columns, scrollBarOrientation, null);
    }

    /**
     * Creates new instance with defined number of visible rows and columns and
     * with defined scroll bar orientation and initial update strategy.
     *
     * @param rows Initial number of visible rows.
     * @param columns Initial number of visible columns.
     * @param scrollBarOrientation Scroll bar orientation. Must be
     * SwingConstants.VERTICAL or SwingConstants.HORIZONTAL.
     * @param updateStrategy Initial update strategy.
     * @see javax.swing.SwingConstants#VERTICAL
     * @see javax.swing.SwingConstants#HORIZONTAL
     */
    public DataGrid(int rows, int columns, int scrollBarOrientation, UpdateStrategy updateStrategy) {
        // No layout work is done here. Components are built lazily on first access.
        this.rows = rows;
        this.columns = columns;
        this.scrollBarOrientation = scrollBarOrientation;
        this.updateStrategy = updateStrategy;
    }

    /**
     * Returns visual component.
     *
     * @return Main panel of DataGrid component.
     */
    public JComponent getComponent() {
        return getMainPanel();
    }

    /**
     * Returns number of visible rows.
     *
     * @return Visible rows number.
     */
    public int getVisibleRowsCount() {
        return rows;
    }

    /**
     * Sets number of visible rows and updates layout.
     *
     * @param visibleRowsCount New visible rows number.
     * @see #updateLayout()
     * @see #getVisibleRowsCount()
     */
    public void setVisibleRowsCount(int visibleRowsCount) {
        final int oldValue = getVisibleRowsCount();

        // Changes the model's row count through updateLayout before listeners are notified.
        // PropertyChangeSupport fires nothing when the old and new values are equal.
        rows = visibleRowsCount;
        updateLayout();

        propertyChangeSupport.firePropertyChange(VISIBLE_ROWS_COUNT, oldValue, visibleRowsCount);
    }

    /**
     * Returns number of visible columns.
     *
     * @return Visible columns number.
     */
    public int getVisibleColumnsCount() {
        return columns;
    }

    /**
     * Sets number of visible columns and updates layout.
     *
     * @param visibleColumnsCount New visible columns number.
     * @see #updateLayout()
     * @see #getVisibleColumnsCount()
     */
    public void setVisibleColumnsCount(int visibleColumnsCount) {
        final int oldValue = getVisibleColumnsCount();

        columns = visibleColumnsCount;
        updateLayout();

        propertyChangeSupport.firePropertyChange(VISIBLE_COLUMNS_COUNT, oldValue, visibleColumnsCount);
    }

    /**
     * Returns scroll bar orientation.
     *
     * @return Scroll bar orientation.
     * @see #setScrollBarOrientation(int)
     */
    public int getScrollBarOrientation() {
        return scrollBarOrientation;
    }

    /**
     * Sets scroll bar orientation and updates layout.
     *
     * @param scrollBarOrientation Orientation.
     * @see #getScrollBarOrientation()
     * @see #updateLayout()
     */
    public void setScrollBarOrientation(int scrollBarOrientation) {
        if (SwingConstants.HORIZONTAL != scrollBarOrientation && SwingConstants.VERTICAL != scrollBarOrientation) {
            throw new IllegalArgumentException(INVALID_ORIENTATION);
        }

        final int oldValue = getScrollBarOrientation();

        this.scrollBarOrientation = scrollBarOrientation;
        getScrollBar().setOrientation(scrollBarOrientation);
        updateLayout();

        propertyChangeSupport.firePropertyChange(SCROLL_BAR_ORIENTATION, oldValue, scrollBarOrientation);
    }

    /**
     * Adds PropertyChangeListener to this instance.
     *
     * @param listener The listener to add.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes PropertyChangeListener from this instance.
     *
     * @param listener The listener to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Adds PropertyChangeListener to this instance for specified property.
     *
     * @param propertyName The name of property to listen on.
     * @param listener The listener to add.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes PropertyChangeListener from this instance for specified property.
     *
     * @param propertyName The name of property listener listens on.
     * @param listener The listener to remove.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Sets background of selected cells.
     *
     * @param selectionBackground New background color.
     * @see #getSelectionBackground()
     * @see #getSelectionForegorund()
     * @see #setSelectionForeground(java.awt.Color)
     * @see #getTable()
     */
    public void setSelectionBackground(Color selectionBackground) {
        getTable().setSelectionBackground(selectionBackground);
        // Rebuilds the view so the new selection color shows on cells the strategy fills.
        updateView();
    }

    /**
     * Returns background color of selected cells.
     *
     * @return Background color.
     */
    public Color getSelectionBackground() {
        return getTable().getSelectionBackground();
    }

    /**
     * Sets foreground of selected cells.
     *
     * @param selectionForeground New foreground color.
     * @see #getSelectionBackground()
     * @see #getSelectionForegorund()
     * @see #setSelectionBackground(java.awt.Color)
     * @see #getTable()
     */
    public void setSelectionForeground(Color selectionForeground) {
        getTable().setSelectionForeground(selectionForeground);
        updateView();
    }

    /**
     * Returns Foreground color of selected cells.
     *
     * @return Foreground color.
     */
    public Color getSelectionForegorund() {
        return getTable().getSelectionForeground();
    }

    /**
     * Clears all cells in table.
     */
    public void clear() {
        // The model must be a DefaultTableModel, which getTable always creates. Only cell values
        // are cleared, and the row and column counts stay the same.
        for (int i = 0; i < getTable().getModel().getRowCount(); i++) {
            for (int j = 0; j < getTable().getModel().getColumnCount(); j++) {
                ((DefaultTableModel) getTable().getModel()).setValueAt(null, i, j);
            }
        }
    }

    /**
     * Returns WaitPanel of this instance.
     *
     * @return WaitPanel.
     */
    protected JPanel getWaitPanel() {
        if (null == waitPanel) {
            waitPanel = new WaitPanel();
        }

        return waitPanel;
    }

    /**
     * Returns panel with tableContainerLayout containing JTable and WaitPanel.
     *
     * @return Panel with tableContainerLayout.
     */
    protected JPanel getTableContainer() {
        // CardLayout shows one card at a time. The table is shown first, and the wait panel is
        // reached through WAIT_CONSTRAINT.
        if (null == tableContainer) {
            tableContainer = new JPanel(tableContainerLayout);
            tableContainer.add(getTable(), TABLE_CONSTRAINT);
            tableContainer.add(getWaitPanel(), WAIT_CONSTRAINT);
            tableContainerLayout.show(tableContainer, TABLE_CONSTRAINT);
        }

        return tableContainer;
    }

    /**
     * Returns main panel of this instance.
     *
     * @return Main panel.
     */
    protected JPanel getMainPanel() {
        if (null == mainPanel) {
            mainPanel = new JPanel(new BorderLayout());
            // The bar goes below the table when horizontal and to the right when vertical.
            // updateLayout repeats this choice when the orientation changes.
            if (getScrollBarOrientation() == SwingConstants.HORIZONTAL) {
                mainPanel.add(getScrollBar(), BorderLayout.SOUTH);
            } else {
                mainPanel.add(getScrollBar(), BorderLayout.EAST);
            }
            mainPanel.add(getTableContainer(), BorderLayout.CENTER);
            mainPanel.add(getProgressLabel(), BorderLayout.NORTH);
        }

        return mainPanel;
    }

    /**
     * Attempts to adjust size of rows according to available height.
     */
    protected void availableSpaceChanged() {
        // Does nothing while the table is hidden, so its height is not recomputed from an
        // unlaid-out panel.
        if (getTable().isVisible()) { // quick exit

            // calculate available space for rows
            int h = getMainPanel().getHeight();
            // take into account the vertical insets
            h -= getMainPanel().getInsets().top + getMainPanel().getInsets().bottom;
            // take into account the progress label
            if (getProgressLabel().isVisible()) {
                h -= getProgressLabel().getHeight();
            }
            //take into account horizontal scroll bar
            if (getScrollBar().isVisible() && 0 == getScrollBarOrientation()) {
                h -= getScrollBar().getHeight();
            }

            // split the height evenly, the last row takes the remainder
            int rh = Math.max(1, h / rows);

            //set row heights
            getTable().setRowHeight(rh);
            // Applied after the uniform height, because setRowHeight(int) resets every per-row
            // height.
            getTable().setRowHeight(getTable().getRowCount() - 1, Math.max(1, rh + h % rows));

            getTable().validate();
            getTable().invalidate();
            getTable().repaint();
        }
    }

    /**
     * Returns ProgressLabel.
     *
     * @return ProgressLabel.
     */
    protected ProgressLabel getProgressLabel() {
        if (null == progressLabel) {
            progressLabel = new ProgressLabel();
            // Starts hidden. Showing or hiding it changes the space left for rows, hence the
            // listener below.
            progressLabel.setVisible(false);
            progressLabel.addComponentListener(new ComponentAdapter() {

                @Override
                public void componentHidden(ComponentEvent e) {
                    availableSpaceChanged();
                }

                @Override
                public void componentShown(ComponentEvent e) {
                    availableSpaceChanged();
                }
            });
        }

        return progressLabel;
    }

    /**
     * Returns JTable.
     *
     * @return JTable of this instance.
     */
    protected JTable getTable() {
        if (null == table) {
            // The model is sized to the visible window only, and cell rendering, editing and
            // editability are delegated to overridable DataGrid methods.
            table = new JTable(new DefaultTableModel(rows, columns)) {

                private static final long serialVersionUID = 4457013252747078776L;

                @Override
                public TableCellRenderer getCellRenderer(int row, int column) {
                    return DataGrid.this.getCellRenderer(row, column);
                }

                @Override
                public boolean isCellEditable(int row, int column) {
                    return DataGrid.this.isCellEditable(row, column);
                }

                @Override
                public TableCellEditor getCellEditor(int row, int column) {
                    return DataGrid.this.getCellEditor(row, column);
                }
            };

            table.addMouseWheelListener(new MouseWheelListener() {

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    // Each wheel notch moves by one unit regardless of the rotation amount.
                    // JScrollBar clamps the value to its range.
                    if (e.getWheelRotation() < 0) {
                        getScrollBar().setValue(getScrollBar().getValue() - 1);
                    } else {
                        getScrollBar().setValue(getScrollBar().getValue() + 1);
                    }
                }
            });

            table.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent e) {
                    // Scrolls by one when the arrow key is pressed at the first or last visible
                    // row or column, so selection moving past the edge scrolls the data instead.
                    if (SwingConstants.VERTICAL == scrollBarOrientation) {
                        switch (e.getKeyCode()) {
                            case java.awt.event.KeyEvent.VK_UP:
                                if (getTable().getSelectedRow() == 0 &&
                                        getScrollBar().getValue() > 0) {
                                    getScrollBar().setValue(getScrollBar().getValue() - 1);
                                }
                                break;
                            case java.awt.event.KeyEvent.VK_DOWN:
                                if (getTable().getSelectedRow() == getTable().getRowCount() - 1 &&
                                        getScrollBar().getValue() < getScrollBar().getMaximum()) {
                                    getScrollBar().setValue(getScrollBar().getValue() + 1);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (e.getKeyCode()) {
                            case java.awt.event.KeyEvent.VK_LEFT:
                                if (getTable().getSelectedColumn() == 0 &&
                                        getScrollBar().getValue() > 0) {
                                    getScrollBar().setValue(getScrollBar().getValue() - 1);
                                }
                                break;
                            case java.awt.event.KeyEvent.VK_RIGHT:
                                if (getTable().getSelectedColumn() == getTable().getColumnCount() - 1 &&
                                        getScrollBar().getValue() < getScrollBar().getMaximum()) {
                                    getScrollBar().setValue(getScrollBar().getValue() + 1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            });

            table.addComponentListener(new ComponentAdapter() {

                @Override
                public void componentResized(ComponentEvent e) {
                    availableSpaceChanged();
                }

                @Override
                public void componentShown(ComponentEvent e) {
                    availableSpaceChanged();
                }
            });
        }

        return table;
    }

    /**
     * Returns scroll bar of this instance.
     *
     * @return Scroll bar.
     */
    protected JScrollBar getScrollBar() {
        if (null == scrollBar) {
            // The orientation is set when the bar is created. Later orientation changes update
            // the bar and move it in the layout.
            scrollBar = new JScrollBar(getScrollBarOrientation());
            scrollBar.addAdjustmentListener(new AdjustmentListener() {

                @Override
                public void adjustmentValueChanged(AdjustmentEvent e) {
                    // The strategy is notified before the view is refreshed, so it can update its
                    // offset first.
                    if (null != getUpdateStrategy()) {
                        getUpdateStrategy().scrollBarValueChanged(e);
                    }
                    updateView();
                }
            });
        }

        return scrollBar;
    }

    /**
     * Updates scroll bar.
     *
     * @see #updateLayout()
     * @see #updateView()
     */
    protected void updateScrollBar() {
        if (null != getUpdateStrategy()) {
            getUpdateStrategy().updateScrollBar();
        }
    }

    /**
     * Updates layout of this component.
     */
    protected void updateLayout() {

        // A horizontal bar selects whole columns and a vertical bar selects whole rows. Re-adding
        // the bar moves it to the matching side of the BorderLayout.
        if (0 == getScrollBarOrientation()) {
            getMainPanel().add(getScrollBar(), BorderLayout.SOUTH);
            getTable().setRowSelectionAllowed(false);
            getTable().setColumnSelectionAllowed(true);
        } else {
            getMainPanel().add(getScrollBar(), BorderLayout.EAST);
            getTable().setRowSelectionAllowed(true);
            getTable().setColumnSelectionAllowed(false);
        }

        ((DefaultTableModel) getTable().getModel()).setRowCount(getVisibleRowsCount());
        ((DefaultTableModel) getTable().getModel()).setColumnCount(getVisibleColumnsCount());

        // The scroll bar is updated before the view so the grid is filled using the new range.
        updateScrollBar();
        updateView();
    }

    /**
     * Updates the view.
     *
     * @see #updateScrollBar()
     * @see #updateLayout()
     */
    protected void updateView() {
        // Without a strategy nothing is drawn and only a warning is logged.
        if (null != getUpdateStrategy()) {
            getUpdateStrategy().updateGrid();
        } else {
            Logger.getLogger(DataGrid.class.getName()).log(Level.WARNING, "No update strategy set.");
        }
    }

    /**
     * Returns update strategy.
     *
     * @return Update strategy.
     * @see UpdateStrategy
     */
    protected UpdateStrategy getUpdateStrategy() {
        return updateStrategy;
    }

    /**
     * Sets update strategy.
     *
     * @param updateStrategy New update strategy.
     * @see #getUpdateStrategy()
     */
    protected void setUpdateStrategy(UpdateStrategy updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    /**
     * Returns cell renderer for defined cell.
     *
     * @param row Row number of cell.
     * @param column Column number of cell.
     * @return Cell renderer.
     */
    protected TableCellRenderer getCellRenderer(int row, int column) {
        return DEFAULT_CELL_RENDERER;
    }

    /**
     * Returns information on cell editable state.
     *
     * @param row Row number of cell.
     * @param column Column number of cell.
     * @return True if cell is editable. False otherwise.
     */
    protected boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Returns cell's editor.
     *
     * @param row Row number of cell.
     * @param column Column number of cell.
     * @return Cell editor.
     */
    protected TableCellEditor getCellEditor(int row, int column) {
        // Null lets JTable fall back to its default editor, though cells are not editable by
        // default.
        return null;
    }

    /**
     * Sets value of defined cell.
     *
     * @param value Value to set.
     * @param row Row number of cell.
     * @param column Column number of cell.
     */
    public void setValueAt(Object value, int row, int column) {
        getTable().setValueAt(value, row, column);
    }

    /**
     * Returns value of defined cell.
     *
     * @param row Row number of cell.
     * @param column Column number of cell.
     * @return Value of cell.
     */
    public Object getValueAt(int row, int column) {
        return getTable().getValueAt(row, column);
    }

    /**
     * Created lazily and shared, so enable() and disable() act on the same listener instance.
     */
    public ManualScrollKeyAdapter getManualScrollKeyAdapter() {
        if (manualScrollKeyAdapter == null) {
            manualScrollKeyAdapter = new ManualScrollKeyAdapter();
        }
        return manualScrollKeyAdapter;
    }
}
