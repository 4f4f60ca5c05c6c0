package beldetia.formats.documents.jchemoffice;

/**
 * Content of a cell in Office formats
 */
public interface ICellData {
    
    // <editor-fold defaultstate="collapsed" desc=" Properties ">
    
    /**
     * Value of the current table cell
     * @return Gets the current table cell's value can be IMoleculeData or string
     */
    Object getValue();

    /**
     * Type of the current cell's visible data is it molecule or text
     */
    DataType getType();

    /**
     * Gets the format of the data in the current cell, empty in case of non-molecule data
     * @return Returns with format of the molecule in string type representation
     */
    String getFormat();

    /**
     * Gets the associated tag with the current cell
     * It is set ot the id of the molecule in case of molecule data
     * @return Returns with the tag associated with the current cell (molecule id)
     */
    String getTag();

    /**
     * Sets the associated tag with the current cell
     * @param tag Is set ot the id of the molecule in case of molecule data
     */
    void setTag(String tag);
    
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Methods ">
    
    /**
     * Assigns the molecule data to the current cell
     * @param moleculeData The data of a molecule
     */
    public void Assign(IMoleculeData moleculeData);
    
    /**
     * It can assign the text data to the current data 
     * @param data Text data
     */
    public void Assign(String data);
    
    // </editor-fold>
}
