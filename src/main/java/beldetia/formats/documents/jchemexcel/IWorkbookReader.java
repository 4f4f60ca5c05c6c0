package beldetia.formats.documents.jchemexcel;

import java.util.ArrayList;

/**
 * Interface to hold all methods necessary to read a specific Excel file.
 */
public interface IWorkbookReader {
	/**
	 * Getter for the Workbook object. 
	 * @return The underlying workbook object of the Reader.
	 */
    public  Object getWorkBook();
    /**
     *  Getter for the type of the Excel file. 
     * @return Excel file type.
     */
    public  int getDocumentType();
    /**
     *  Getter for the name of all Excel sheets contained in the given workbook 
     * @return A List of Strings containing the Excel names of all sheets.
     */
    public ArrayList<String> getSheetNames();
    
    /**
     * Getter for the first row where data should be read from. 0-based.
     * @return Returns an Integer containing the index of starting row.
     */
    public  Integer getStartRowIndex();
    /**
     * Setter for the first row where data should be read from. The lowest value is 0, and it encompasses row 1 of the Excel sheet.
     * @param startRowIndex Setter for the first row of the Excel file where the reading will begin, in 0-based indexing.
     */
    public  void setStartRowIndex(Integer startRowIndex);
    /**
     * Getter for the last row where data should be read from. 0-based.
     * @return Returns an Integer containing the index of ending row.
     */
    public  Integer getEndRowIndex();
    /**
     * Setter for the last row where data should be read from. The lowest value is 0.
     * @param endRowIndex Setter for the last row of the Excel file where the reading will stop. 0-based indexing.
     */
    public  void setEndRowIndex(Integer endRowIndex);
    /**
     * Getter for the first column where data should be read from. 0 - based.
     * @return Returns an Integer containing the index of starting column in the Excel file.
     */
    public  Integer getStartColumnIndex();
    /**
     * Setter for the first column where data should be read from. The lowest value is 0.
     * @param startColumnIndex  Setter for the first column of the Excel file where the reading will begin. 0-based indexing.
     */
    public  void setStartColumnIndex(Integer startColumnIndex);
    /**
     * Getter for the last column where data should be read from. 0-based index.
     * @return Returns an Integer containing the 0-based index of ending column in the Excel file. 
     */
    public  Integer getEndColumnIndex();
    /**
     * Setter for the last column where data should be read from. The lowest value is 0. 0-based indexing.
     * @param endColumnIndex Setter for the last column of the Excel file where the reading will end. 
     */
    public  void setEndColumnIndex(Integer endColumnIndex);
    
    /**
     * Returns whether the header is to be detected.
     * @return boolean: true if the header is to be detected.
     */
    public  boolean getDetectHeader();
    /**
     * Setter for the header detection option.
     * @param detectHeader If set true the header will be determined automatically.
     */
    public  void setDetectHeader(boolean detectHeader);
    /**
     * Getter for the 0-based index of the header row.
     * @return The user-defined index of the row in the active Excel sheet where the header resides.
     */
    public  Integer getHeaderRowIndex();
    /**
     * Setter for the header row index.
     * @param headerRowIndex Header row location index row in the Excel file in 0-based index format, denoting row 1 with 0, row 2 with 1 etc.
     */
    public  void setHeaderRowIndex(Integer headerRowIndex);
    
    /**
     * Returns the option whether only structures are to be read.
     * @return true if only structures are to be read.
     */
    public  boolean getIsReadStructuresOnly();
    
    /**
     * Setter for the sole structure reading option.
     * @param isReadStructuresOnly Determines whether non-chemical structures are to be discarded during read.
     */
    public  void setIsReadStructuresOnly(boolean isReadStructuresOnly);
    /**
     * Reads the entire active Excel sheet and returns an Iterable<IMoleculeMap> object 
     * storing tuples of each physical row of the Excel workbook and its data content.
     * @return Returns Iterable<IMoleculeMap> of the entire active Excel sheet.
     * @throws Exception -
     */
    public Iterable<IMoleculeMap> readActiveSheet() throws Exception;
    /**
     * Reads an Excel sheet described by the method argument and returns an iterable collection with objects
     * of the read data.
     * @param sheetName The String name which identifies an Excel sheet name. 
     * @return Object that groups together all read rows and returns an iterable object.  
     * @throws Exception
     */
    public Iterable<IMoleculeMap> read(String sheetName) throws Exception;
    /**
     * Returns an aggregated collection of all data rows in all sheets.
     * @return Iterable<IMoleculeMap> of all Excel sheets.
     * @throws Exception
     */
    public Iterable<IMoleculeMap> readAllSheets() throws Exception;
}
