package beldetia.formats.documents.jchemoffice;

/**
 * Coordinates in Document Formats
 */
public class Location{
    
    //<editor-fold defaultstate="collapsed" desc=" Creators ">
    public Location(){
        this(0, 0, 0);
    }

    /**
     * Upper bound for both coordinates; values outside 0..500 are clamped, e.g. 700 becomes 500
     * and -3 becomes 0.
     */
    final int maxPoz = 500;

    public Location(int x, int y, int pageNumber){
	_x = correctX(x);
	_y = correctY(y);
	// Negative page numbers become 0 here, but setPageNumber does not clamp.
	if (pageNumber < 0){
            pageNumber = 0;
        }
        _pageNumber = pageNumber;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Fields ">
    
    private int _pageNumber;
    
    /**
     * Vertical page position where the picture is located in the doc
     * @return Gets the page number
     */
    public int getPageNumber(){
        return _pageNumber;
    }
    
    /**
     * Sets the vertical page position where the picture is located in the doc
     * @param pageNumber Sets the page number in case of PPT type document form
     */
    public void setPageNumber(int pageNumber){
        _pageNumber = pageNumber;
    }
    
    private int _x;
    
    /**
     * The x coordinate or index of the table cell where the molecule ID will be placed
     * @return Returns with the x position of the model
     */
    public int getX(){
        return _x;
    }
    
    /**
     * The x coordinate or index of the table cell where the molecule ID will be placed
     * @param x Absolute or table cell related x position of the model
     */
    public void setX(int x){
        _x = correctX(x);
    }
    
    private int _y;

    /**
     * The y coordinate or index of the table cell where the molecule ID will be placed
     * @return Gets the the y position of the model
     */
    public int getY(){
        return _y;
    }
    
    /**
     * The y coordinate or index of the table cell where the molecule ID will be placed
     * @param y Absolute or table cell related y position of the model
     */
    public void setY(int y){
        _y = correctY(y);
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Helper Methods ">


    private int correctX(int x){
        return correctIntValue(x, maxPoz, 0);
    }

    private int correctY(int y){
        return correctIntValue(y, maxPoz, 0);
    }

    private int correctIntValue(int value, int maxValue, int minValue){
        int correctedvalue = value;
        // Both checks run on the original value; with maxValue below minValue the max check would
        // win.
        if (value < minValue){
            correctedvalue = minValue;
        }
        if (value > maxValue){
            correctedvalue = maxValue;
        }
        return correctedvalue;
    }

//</editor-fold>

}
