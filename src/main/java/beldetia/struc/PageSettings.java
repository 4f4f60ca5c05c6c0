package beldetia.struc;

import java.io.Serializable;

/**
 * Multipage layout of a document: a grid of equally sized pages with margins, starting at an
 * upper left point, in model coordinates. Pages are numbered row by row from 0.
 */
public class PageSettings implements Serializable {

    private static final long serialVersionUID = 2213698839451213604L;

    private boolean multiPageEnabled;
    private int rowCount;
    private int columnCount;
    private double width;
    private double height;
    private double leftMargin;
    private double rightMargin;
    private double topMargin;
    private double bottomMargin;
    private DPoint3 upperLeftPoint;
    private int selectedPage;

    /**
     * Creates the settings of a single page document with multipage mode disabled.
     */
    public PageSettings() {
        reset();
    }

    /**
     * Creates multipage settings.
     * @param rows number of page rows
     * @param columns number of page columns
     * @param width page width
     * @param height page height
     * @param margins left, right, top and bottom margins
     * @param upperLeft upper left corner of the first page
     */
    public PageSettings(int rows, int columns, double width, double height, double[] margins,
            DPoint3 upperLeft) {
        // margins needs at least four entries in the order left, right, top, bottom. Counts and
        // sizes are not checked, and selectedPage stays 0.
        multiPageEnabled = true;
        rowCount = rows;
        columnCount = columns;
        this.width = width;
        this.height = height;
        leftMargin = margins[0];
        rightMargin = margins[1];
        topMargin = margins[2];
        bottomMargin = margins[3];
        // Copied, so later changes to the caller's point do not move the grid.
        upperLeftPoint = new DPoint3(upperLeft);
    }

    /**
     * Restores the single page settings: multipage mode off, one page of zero size at the
     * origin, first page selected.
     */
    public void reset() {
        multiPageEnabled = false;
        rowCount = 1;
        columnCount = 1;
        width = 0;
        height = 0;
        leftMargin = 0;
        rightMargin = 0;
        topMargin = 0;
        bottomMargin = 0;
        upperLeftPoint = new DPoint3();
        selectedPage = 0;
    }

    public boolean isMultiPageEnabled() {
        return multiPageEnabled;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    /**
     * Returns the upper left corner of the page grid (not a copy).
     */
    public DPoint3 getUpperLeftPoint() {
        // Changing the returned point changes these settings.
        return upperLeftPoint;
    }

    /**
     * Returns the index of the selected page (row * columns + column).
     */
    public int getSelectedPage() {
        // For example, with 3 columns, row 1 column 2 is page 5. The setter does not check the
        // range.
        return selectedPage;
    }

    public void setSelectedPage(int page) {
        selectedPage = page;
    }

    /**
     * Returns a copy of these settings.
     */
    PageSettings copy() {
        // Starts from the defaults and then overwrites every field.
        PageSettings p = new PageSettings();
        p.multiPageEnabled = multiPageEnabled;
        p.rowCount = rowCount;
        p.columnCount = columnCount;
        p.width = width;
        p.height = height;
        p.leftMargin = leftMargin;
        p.rightMargin = rightMargin;
        p.topMargin = topMargin;
        p.bottomMargin = bottomMargin;
        // The point is copied, so the copy and the original can be moved independently.
        p.upperLeftPoint = new DPoint3(upperLeftPoint);
        p.selectedPage = selectedPage;
        return p;
    }
}
