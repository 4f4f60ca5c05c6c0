package beldetia.formats.documents.jchemoffice;

/**
 * Content of a cell in Office formats
 */
class CellData implements ICellData{

    
    /**
     * Invisible properties (in case of visible BeldeTia data cell's invisible format is only the reference 
     * to the visible structure data, the concrete data is an IMoleculeData object)
     */
    private Object _data = StringUtil.Empty;
    /**
     * Defaults describe a text cell with no content, so a cell never assigned still reports Text
     * with empty format and tag.
     */
    private DataType _type = DataType.Text;
    private String _format = StringUtil.Empty;
    private String _tag = StringUtil.Empty;
    
    
    
    
    //<editor-fold defaultstate="collapsed" desc=" Methods ">
    
    /**
     * Assign the molecule data to the current one
     * @param moleculeData The data of a molecule
     */
    public void Assign(IMoleculeData moleculeData){
        // The cell's value becomes the molecule object itself, while format and tag are copied
        // from it at assignment time; later changes to the molecule's id do not update the tag.
        _data = moleculeData;
        _format = moleculeData.getFormat();
        _tag = moleculeData.getId();
        _type = DataType.Structure;
    }
    
    /**
     * Assign the text data to the current data 
     * @param data Text data
     */
    public void Assign(String data){
        // A null or empty text leaves the previous value in place, yet the type below still
        // switches to Text, so an old molecule object can remain as the value of a Text cell.
        if (!StringUtil.IsNullOrEmpty(data)){
            _data = data;
        }
        _type = DataType.Text;
    }
    //</editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc=" Properties ">
    
    /**
     * Value of the current table cell
     * @return Gets the current table cell's value can be IMoleculeData or string
     */
    public Object getValue(){
        return _data;
    }    
    
    /**
     * Type of the current cell's visible data is it molecule or text
     * @return Returns with the data type of the current table cell
     */
    public DataType getType(){
        return _type;
    }
    
    /**
     * Format of the data in the current cell, empty in case of non-molecule data
     * @return Returns with format of the molecule in string type representation
     */
    public String getFormat(){
        return _format;
    }
    /**
     * Tag property is set to the id of the molecule in case of molecule data
     * @return Returns with the tag associated with the current cell (molecule id)
     */
    public String getTag(){
        return _tag;
    }
    
    /**
     * Tag is set ot the id of the molecule in case of molecule data
     * @param tag Tag associated with the current cell
     */
    public void setTag(String tag){
        // Null or empty tags are ignored, so the tag cannot be cleared through this setter.
        if (!StringUtil.IsNullOrEmpty(tag)){
            _tag = tag;
        }
    }
    
   //</editor-fold>

}
