/*
 * A fixed-size grid of table cells plus its own settings, in which each cell object is created
 * only when getItem first requests it.
 */
package beldetia.formats.documents.jchemoffice;

class TableModel implements ITableModel{
    
    private int _rows = 0;
    private int _cols = 0;
    private TableCell[][] _cells = null;
    private final TableSettings _settings = new TableSettings();
    
    /**
     * Both counts must be positive: for example, 0 rows and 3 columns throws, while 2 by 3
     * allocates an array of empty slots.
     */
    TableModel(int rows, int cols){
        if(rows > 0 && cols > 0){
            _rows = rows;
            _cols = cols;
            _cells = new TableCell[_rows][_cols];
        }else{
            throw new IllegalArgumentException("Table must have at least one cell!"); //NOI18N
        }
    }
    
    @Override
    public int getRowCount(){
        return _rows;
    }
    
    @Override
    public int getColumnCount(){
        return _cols;
    }

    @Override
    public ITableCell getItem(int rowIndex, int columnIndex) {
        checkIfItemExists(rowIndex, columnIndex);
        return _cells[rowIndex][columnIndex];
    }

    @Override
    public ISettings getSettings() {
        return _settings;
    }
    
    /**
     * Fills an empty slot with a new TableCell, so getItem returns a usable cell for an index
     * below the counts; an index at or past either count throws.
     */
    private void checkIfItemExists(int rowIndex, int columnIndex){
        if(rowIndex < this.getRowCount() && columnIndex < this.getColumnCount()){
            ITableCell item = _cells[rowIndex][columnIndex];
            if(item == null){
                _cells[rowIndex][columnIndex] =  new TableCell();
            }
        }else{
            throw new IllegalArgumentException("Table does not contain that cell in the range!"); //NOI18N
        }
    }

}
