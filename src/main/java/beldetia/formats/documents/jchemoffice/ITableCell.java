package beldetia.formats.documents.jchemoffice;

/**
 * A cell pairs its visual format with its content, which may be text or molecule data.
 */
public interface ITableCell {
    
    /**
     * Gets the format properties of the current cell
     * @return Format of the current cell
     */
    ICellFormat getFormat();
    
    /**
     * Gets the data of the current table cell
     * @return Data of the current cell
     */
    ICellData getData();
}
