package beldetia.formats.documents.jchemexcel;

/**
 * Interface for the physical location of a data item in an Excel document.
 */
public interface ILocation {
	/**
	 * Returns the name of the sheet where the corresponding data is located.
	 * @return The location sheet.
	 */
	public String getSheetName();
	/**
	 * Returns the column index property of the location.
	 * @return An integer value that stores the column index of an Excel table.
	 */
	public int getColumnIndex();
	/**
	 * Returns the row index property of the location.
	 * @return An integer value that stores the row index of an Excel table.
	 */
	public int getRowIndex();
	/**
	 * Setter for the name of the sheet where the data is located.
	 * @param sheetName The name of the sheet of the location.
	 */
	public void setSheetName(String sheetName);
	/**
	 * Setter for the 0-based column index, corresponding to the column where the data is located.
	 * @param columnIndex The column index of the location.
	 */
	public void setColumnIndex(int columnIndex);
	/**
	 * Setter for the 0-based row index, corresponding to the row where the data is located.
	 * @param rowIndex The row index of the location.
	 */
	public void setRowIndex(int rowIndex) ;
}
