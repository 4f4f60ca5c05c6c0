package beldetia.formats.documents.jchemexcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Class for editing the header of the Excel file.
 */
class HeaderParser {
	/**
	 * Returns the header information of the active Excel sheet, read from the row
	 * preceding the first row that contains a structure.
	 * 
	 * @param sheet The XSSFSheet object corresponding to an Excel sheet.
	 * @param range The range object containing the limitations set in the user interface.
	 * 
	 * @return Returns a Map of column indices to Excel column names.
	 * @throws Exception -
	 */	
	public LinkedHashMap<Integer, String> extractHeader(XSSFSheet sheet, Range range) throws Exception  {
		// When no structure row is found, this value stays the range start, so the header is the
		// row just above the range start, provided that row is still within the validated start
		// row.
		int firstStructureRow = range.getStartRowIndex();
		Integer startColumnIndex = 0;
		Integer endColumnIndex = 0;
		int startRowIndex = Utility.validateRowIndecesInSheet(sheet, range, true);
		int endRowIndex = Utility.validateRowIndecesInSheet(sheet, range, false);
		XSSFRow row;
		int rowNum;
		for (rowNum = startRowIndex; rowNum <= endRowIndex; rowNum++) {
			row = sheet.getRow(rowNum);
			if (row != null) {
				startColumnIndex = Utility.validateColumnIndecesInRow(row, range, true);
				endColumnIndex = Utility.validateColumnIndecesInRow(row, range, false);
				if (structureFound(row, startColumnIndex, endColumnIndex)) {
					firstStructureRow = rowNum;
					break;
				}
			}
		}
		// No header when the first structure is on the first validated row, since nothing lies
		// above it within range.
		if (firstStructureRow - 1 >= startRowIndex) {
			row = sheet.getRow(firstStructureRow - 1);
			return readHeaderFromRow(row, range);
		} else {
			return new LinkedHashMap<Integer, String>();
		}
	}

	/**
	 * Reads the header of the Excel file to a Map.
	 * 
	 * @param row One row of which to run the validation for.
	 * @param range The range object containing the limitations set in the user interface.
	 * @return The Map object that contains the header of the file.
	 */
	public LinkedHashMap<Integer, String> readHeaderFromRow(XSSFRow row, Range range) {
		if (row == null) {
			return new LinkedHashMap<Integer, String>();
		}
		Integer startColumnIndex = Utility.validateColumnIndecesInRow(row, range, true);
		Integer endColumnIndex = Utility.validateColumnIndecesInRow(row, range, false);
		// 0 and 0 is taken as "no columns", which also drops a header made up of column 0 alone.
		if (startColumnIndex == 0 && endColumnIndex == 0){
			return new LinkedHashMap<Integer, String>();
		}
		return getColumnNamesInHeader(row, startColumnIndex, endColumnIndex);
	}

	/***
	 * Returns a Map object with the indices of the Excel columns as Keys of the Map,
	 * and the names of the Excel columns as Values. The size of the Map corresponds with the size of the user-determined column range.
	 * @param row The Excel row of which to retrieve the header.
	 * @param startColumnIndex The minimum index of the Excel column, as typed by the user
	 * @param endColumnIndex The maximum column index of the excel column, as typed by the user in the UI.
	 * @return The map of column index - Excel column name pairs containing the column names in the Excel header row.
	 */
	private LinkedHashMap<Integer, String> getColumnNamesInHeader(XSSFRow row, int startColumnIndex, int endColumnIndex){
		LinkedHashMap<Integer, String> header = new LinkedHashMap<Integer, String>();
		// Every column in the range gets an entry; missing or empty cells take the Excel column
		// name of their index, which is not checked against duplicates.
		for (int cellNum = startColumnIndex; cellNum <= endColumnIndex; cellNum++) {
			XSSFCell cell =  row.getCell(cellNum);
			if (cell == null) {
				header.put(cellNum, StringUtility.getExcelColumnName(cellNum));
			} else {
				String cellValue = XlsUtility.retrieveCellValueAsString(cell);
				if (cellValue != null && !cellValue.isEmpty()){
					String checkedCellValue = renameDuplicate(header, cellValue);
					header.put(cell.getColumnIndex(), checkedCellValue);
				} else {
					header.put(cellNum, StringUtility.getExcelColumnName(cellNum));
				}
			}
		}
		return header;
	}

	/**
	 * Appends a counter appendix to the name of the items occurring more than once in the header.
	 * Each subsequent element with the same name with get an increasing number in brackets appended to its name.
	 * @param header The Map containing the names of the already encountered elements.
	 * @param cellValue The String name of the currently encountered cell.
	 * @return The name of the currently encountered cell with a counter appendix, in brackets, if it already exists in the Map.
	 */
	private String renameDuplicate(LinkedHashMap<Integer, String> header, String cellValue) {
		
		String returnValue = cellValue;
		// Matches a single digit in brackets only, so a suffix such as "(10)" is not recognized as
		// a counter.
		String pattern = "[(]\\d[)]";
		ArrayList<String> matchingHeaderList = new ArrayList<String>();
		
		for (String elementValue : header.values()){
			// contains() also accepts names where the value appears in the middle; those only
			// count if the rest after the value's length is a bracketed digit.
			if(elementValue.contains(cellValue)){
				if(elementValue.length() == cellValue.length()){
					matchingHeaderList.add(elementValue);
				} else {
					String counterString = elementValue.substring(cellValue.length());
					if (counterString.matches(pattern)){
						matchingHeaderList.add(elementValue);
					}
				}
			}
		}
		// The new suffix is one above the highest counter seen, so with "Name" and "Name(2)"
		// present the next one becomes "Name(3)"; a plain match alone gives "Name(1)".
		if(matchingHeaderList.size() > 0) {
			int counter = 0;
			for(String headerElement : matchingHeaderList){
				if (headerElement.length() == cellValue.length()){
					counter = 0;
					continue;
				}
				String endElement = headerElement.substring(cellValue.length());
				int innerCounter = Integer.parseInt(endElement.substring(1, endElement.length()-1));
				if(innerCounter>counter) {
					counter = innerCounter;
				}
			}
			returnValue = cellValue + String.format("(%s)", counter + 1);
		}
		return returnValue;
	}
	
	
		/**
		 * Checks whether an Excel structure is found in the provided row.
		 * 
		 * @param row One row of which to run the validation for.
		 * @param startColumnIndex 0-based index of the starting column for which to run the validation for.
		 * @param endColumnIndex 0-based index of the last column for which to run the validation for.
		 * @return Returns true if a structure is found, otherwise false.
		 */
		private boolean structureFound(XSSFRow row, int startColumnIndex, int endColumnIndex) {
			XSSFCell cell;

			for (int cellNum = startColumnIndex; cellNum <= endColumnIndex; cellNum++) {

				cell = row.getCell(cellNum);
				// A formula cell is what counts as a structure here; any other cell type is
				// ignored.
				if (cell != null && cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
					return true;
				}
			}
			return false;
		}
}
