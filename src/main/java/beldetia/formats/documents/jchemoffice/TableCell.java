/*
 * Holds one table cell's format and data objects, both created with the cell, so the getters start
 * out non-null.
 */
package beldetia.formats.documents.jchemoffice;

class TableCell implements ITableCell {
  
    protected ICellFormat _cellFormat = new CellFormat();
    
    
    @Override
    public ICellFormat getFormat() {
        return _cellFormat;
    }
    
    protected ICellData _cellData = new CellData();
    
    @Override
    public ICellData getData() {
        return _cellData;
    }
}
