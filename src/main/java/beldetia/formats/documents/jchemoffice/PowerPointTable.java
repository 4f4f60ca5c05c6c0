/*
 * Lays out a table model as a grid of PowerPoint cells inside a single group shape on one slide,
 * then works out where the next table should start. The constructor picks or creates the slide for
 * the model's page number, creates the group and places each cell on a fixed 100-unit grid from
 * the model location. adapt() draws every cell, measures the bounding box, tags the group with its
 * row and column counts, anchors it, shrinks it to the page if needed and moves the next location.
 * Row heights can be changed through setRowHeight, which shifts the rows below it.
 */
package beldetia.formats.documents.jchemoffice;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.openxmlformats.schemas.presentationml.x2006.main.CTCustomerDataList;

/**
 * Represents PowerPoint Table Adapter.  
 */
class PowerPointTable implements ITableAdapter {

    /**
     * The main XSLF group object, that we use for drawing the table and the objects in the table.
     * */
    private final XSLFGroupShape _tableGroup;
    /**
     * Number of rows in the current table.
     * */
    private final int _rowCount;
    /**
     * Number of columns in the current table.
     * */
    private final int _columnCount;
    /**
     * We store all cells in a matrix, with the first index the row, and the second the column.
     * */
    private final IOfficeCell[][] _table;
    /**
     * Slide of the current table.
     * */
    XSLFSlide _slide;
    /**
     * Location of the current table.
     * */
    Location _location;
    /**
     * The PPT document object.
     * */
    XMLSlideShow _pptx;

    /**
     * Location of the next table.
     * */
    Location _nextLocation;
    
    public PowerPointTable(XMLSlideShow pptx, ITableModel tableModel) {
        _pptx = pptx;
        _location = tableModel.getSettings().getLocation();
        _nextLocation = tableModel.getSettings().getLocation();
        // The slide must exist before the group can be created on it, so getSlide may append
        // slides first.
        _slide = getSlide(_location);
        _tableGroup = _slide.createGroup();

        _table = new PowerPointCell[tableModel.getRowCount()][tableModel.getColumnCount()];
        _rowCount = tableModel.getRowCount();
        _columnCount = tableModel.getColumnCount();
        //Creating the cell objects for the columns
        int x = _location.getX();
        int y = _location.getY();
        // Point(i,j) passed to the cell holds row and column, while setLocation gets x and y; for
        // a model at (10,20), the cell in row 1, column 2 lands at (210,120).
        for (int i = 0; i < _rowCount; ++i) {
            x = _location.getX();
            for (int j = 0; j < _columnCount; ++j) {
                PowerPointCell cell = new PowerPointCell(this, pptx, _slide, _tableGroup, tableModel.getItem(i, j), new Point(i,j));
                cell.setLocation(new Point(x,y));
                cell.setHeight(100);
                cell.setWidth(100);
                _table[i][j] = cell;
                x  += 100;
            }
            y += 100;
        }
    }
    //Helpers for jumping between pages
    private XSLFSlide getSlide(Location location) {
        // If the page number is below the slide count, that slide is returned directly; otherwise
        // slides are appended until the last index equals the page number, and the recursive call
        // then takes the first branch. For example, with one slide and page 2, two slides are
        // created and index 2 is returned.
        XSLFSlide slide = null;
        if (_pptx.getSlides().length > location.getPageNumber())
            slide = _pptx.getSlides()[location.getPageNumber()];
        else {
            while (_pptx.getSlides().length - 1 != location.getPageNumber()) {
                _pptx.createSlide();
            }
            slide = getSlide(location);
        }
        return slide;
    }

    @Override
    public void adapt() throws IOException
    {
        // Starting values are large, so the first cell's coordinates replace them; width is the
        // widest row's summed cell widths, and height is the sum of each row's tallest cell. A 2x3
        // grid of 100-unit cells gives width 300 and height 200.
        int coordX = 100000;
        int coordY = 100000;
        int width = 0;
        int height = 0;
        //Draw all cells and compute the bounds of the table.
        for (int i = 0; i < getRowCount(); ++i) {
            int rowWidth = 0;
            int rowHeight = 0;
            for (int j = 0; j < getColumnCount(); ++j) {
                PowerPointCell cellInfo = (PowerPointCell)getCell(i, j);
                cellInfo.drawCell();
                if (cellInfo.getLocation().x < coordX)
                    coordX = cellInfo.getLocation().x;
                if (cellInfo.getLocation().y < coordY)
                    coordY = cellInfo.getLocation().y;
                rowWidth += cellInfo.getWidth();
                if (cellInfo.getHeight() > rowHeight) 
                    rowHeight = cellInfo.getHeight();
            }
            if (rowWidth > width)
                width = rowWidth;
            height += rowHeight;
        }
        // Row and column counts are stored as tags in the group's customer data list, reusing an
        // existing list or adding a new one.
        ArrayList<Tag> sizeTag = new ArrayList<>();
        sizeTag.add(new Tag("ROW", String.valueOf(getRowCount())));
        sizeTag.add(new Tag("COL", String.valueOf(getColumnCount())));
        try {            
            CTCustomerDataList customDataList = null;
            if (_tableGroup.getXmlObject().getNvGrpSpPr().getNvPr().getCustDataLst() != null)
                customDataList = _tableGroup.getXmlObject().getNvGrpSpPr().getNvPr().getCustDataLst();
            else
                customDataList = _tableGroup.getXmlObject().getNvGrpSpPr().getNvPr().addNewCustDataLst();
            TagHandlerUtility.attachTagsToShape(_pptx, _slide, customDataList, sizeTag);
        } catch (Exception e) {
            throw new IOException("Unable to add row/column tag to the PPT stream cell", e);
        }
        // Anchor and interior anchor start equal, so child coordinates map one to one until a size
        // correction below changes only the outer anchor.
        _tableGroup.setAnchor(new Rectangle(coordX, coordY, width, height));
        _tableGroup.setInteriorAnchor(new Rectangle(coordX, coordY, width, height));
                            
        //Next location
        if (coordY + height > 780) {
            // A table whose bottom edge passes 780 sends the next table to the top of the
            // following page at the same x; otherwise the next table goes 5 units below. Example:
            // y 20 with height 200 gives a next y of 225, while y 700 with height 200 reaches 900,
            // so the page number goes up by one and y becomes 0.
            _nextLocation.setPageNumber(_location.getPageNumber() + 1);  
            _nextLocation.setX(coordX);
            _nextLocation.setY(0);
        } else {            
            _nextLocation.setY(coordY + height + 5);
            _nextLocation.setX(coordX); 
        }

        //Lock the aspect ratio of the group
        _tableGroup.getXmlObject().getNvGrpSpPr().getCNvGrpSpPr().addNewGrpSpLocks().setNoChangeAspect(true);
        
        //Table size correction
        if (_tableGroup.getAnchor().getMinX() + _tableGroup.getAnchor().getWidth() > _pptx.getPageSize().width) {
            // Width and height are scaled by the same factor, page width / right edge, keeping the
            // top-left corner. With page width 720, minX 0 and width 900, the factor is 0.8, so a
            // height of 400 becomes 320.
            double realWidth = _tableGroup.getAnchor().getMinX() + _tableGroup.getAnchor().getWidth();
            double multiplier = _pptx.getPageSize().width / realWidth;
            int newWidth = (int)(_tableGroup.getAnchor().getWidth() * multiplier);
            int newHeight = (int)(_tableGroup.getAnchor().getHeight() * multiplier);
            _tableGroup.setAnchor(new Rectangle((int)_tableGroup.getAnchor().getMinX(),(int)_tableGroup.getAnchor().getMinY(),newWidth, newHeight));                   
        }
        // This check reads the anchor as already corrected for width, so a table can be shrunk
        // twice.
        if (_tableGroup.getAnchor().getMinY() + _tableGroup.getAnchor().getHeight() > _pptx.getPageSize().height) {
            double realHeight = _tableGroup.getAnchor().getMinY() + _tableGroup.getAnchor().getHeight();
            double multiplier = _pptx.getPageSize().height / realHeight;
            int newWidth = (int)(_tableGroup.getAnchor().getWidth() * multiplier);
            int newHeight = (int)(_tableGroup.getAnchor().getHeight() * multiplier);
            _tableGroup.setAnchor(new Rectangle((int)_tableGroup.getAnchor().getMinX(),(int)_tableGroup.getAnchor().getMinY(),newWidth, newHeight));                   
        }
      }

    public int getRowCount() {
        return _rowCount;
    }

    public int getColumnCount() {
        return _columnCount;
    }

    public IOfficeCell[] getRow(int rowIndex)
    {
        return _table[rowIndex];
    }

    public IOfficeCell getCell(int rowIndex, int columnIndex)
    {
        return _table[rowIndex][columnIndex];
    }

    @Override
    public Location getLocation() {        
        return _location;
    }

    /**
     * The first cell's height stands for the whole row, so the row must have at least one column.
     */
    public int getRowHeight(int rowIndex) {
        IOfficeCell[] row = getRow(rowIndex);
        return ((PowerPointCell)row[0]).getHeight();
    }

    /**
     * Every cell in the row is aligned to the first cell's y and given the new height; each later
     * row is then shifted by the difference. Raising a 100-unit row to 150 moves a row below it
     * from y 120 to y 170.
     */
    public void setRowHeight(int rowIndex, int newHeight) {
        //get the original position and height of the row
        IOfficeCell[] row = getRow(rowIndex);
        int verticalLocationOfRow = ((PowerPointCell)row[0]).getLocation().y;
        int originalHeightOfRow = getRowHeight(rowIndex);
        //calculate delta (positive or negative)
        int delta = newHeight - originalHeightOfRow;
        //set the new main values for changed cells in row
        for (int i = 0; i < getColumnCount(); ++i) {
            PowerPointCell cell = (PowerPointCell)getCell(rowIndex, i);
            int horizontalLocationOfCell = cell.getLocation().x;
            int widthOfCell = cell.getWidth();
            cell.setLocation(new Point(horizontalLocationOfCell,verticalLocationOfRow));
            cell.setWidth(widthOfCell);
            cell.setHeight(newHeight);
        }
        
        //Move the following rows
        for (int i = rowIndex + 1; i < getRowCount(); ++i) {            
            IOfficeCell[] rowToMove = getRow(i);
            //change vertical location by the delta
            int y = ((PowerPointCell)rowToMove[0]).getLocation().y + delta;
            
            //update every cell of the row
            for (int j = 0; j < getColumnCount(); ++j) {
                //Set location
                PowerPointCell cell = (PowerPointCell)getCell(i, j);
                int x = cell.getLocation().x;
                cell.setLocation(new Point(x,y));
            }            
        }
    }

    /**
     * Before adapt runs, this still holds the model's original location.
     */
    @Override
    public Location getNextLocation() {
        return _nextLocation;
    }  
}
