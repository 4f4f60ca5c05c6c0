package beldetia.formats.documents.jchemoffice;

/**
 * Aligment format of table cell texts
 */
public enum FontAlignment {
    /**
     * Undefined font format - doc or ppt specific format
     */
    Default(0),
    
    /**
     * Align Font to the left in the visible rectangle
     */
    TopLeft(9),
    
    /**
     * Align Font to the center in the visible rectangle
     */
    TopCenter(17),
    
    /**
     * Align Font to the right in the visible rectangle
     */
    TopRight(33),
    
    /**
     * Align Font to the left in the visible rectangle
     */
    MiddleLeft(10),
    
    /**
     * Align Font to the center in the visible rectangle
     */
    MiddleCenter(18),
    
    /**
     * Align Font to the right in the visible rectangle
     */
    MiddleRight(34),
    
    /**
     * Align Font to the left in the visible rectangle
     */
    BottomLeft(12),
    
    /**
     * Align Font to the center in the visible rectangle
     */
    BottomCenter(20),
    
    /**
     * Align Font to the right in the visible rectangle
     */
    BottomRight(36);
    
    /**
     * Codes combine vertical bits 1, 2, 4 (top, middle, bottom) with horizontal bits 8, 16, 32
     * (left, center, right), e.g. MiddleCenter 2+16=18; 0 is Default.
     */
    int code = 0;
    
    FontAlignment(int alignmentCode){
        code = alignmentCode;
    }
    
    /**
     * Returns the alignment property code
     * @return Returns with alignment code
     */
    public int getCode(){
        return code;
    }
}
