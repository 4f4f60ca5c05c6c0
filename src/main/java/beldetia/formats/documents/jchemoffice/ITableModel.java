package beldetia.formats.documents.jchemoffice;

/**
 * Model of a table in Office formats
 */
public interface ITableModel {

    /**
     * Gets the number of rows of a table
     * @return Returns with the number of the table's rows
     */
    int getRowCount();
    
    /**
     * Gets the number of columns of a table
     * @return Returns with the number of the table's columns
     */
    int getColumnCount();

    /**
     * Gets the specified item from the table
     * @param rowCount Row index
     * @param columnCount Column index
     * @return Returns with the cell element in specified row and column
     */
    ITableCell getItem(int rowCount, int columnCount);
    
    /**
     * Settings of the current table model
     * @return The properties of the table
     */
    ISettings getSettings();
}
