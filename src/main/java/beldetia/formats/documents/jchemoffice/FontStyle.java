package beldetia.formats.documents.jchemoffice;

/**
 * Format of table cell fonts
 */
public enum FontStyle {
    
    /**
     * Undefined font style - doc or ppt specific format
     */
    Default(0),    
    
    /**
     * Bold font format
     */
    Bold(1),
    
    /**
     * Italic font format 
     */
    Italic(2),
    
    /**
     * Underlined format 
     */
    Underline(4),
    
    /**
     * BoldItalic format
     */
    BoldItalic(3),
    
    /**
     * BoldUnderline format
     */
    BoldUnderline(5),
    
    /**
     * ItalicUnderline format
     */
    ItalicUnderline(6),
    
    /**
     * BoldItalicUnderline format
     */
    BoldItalicUnderline(7);
    
    /**
     * Codes are bit flags: Bold 1, Italic 2, Underline 4, and combinations are their sums, e.g.
     * BoldItalicUnderline 7.
     */
    int code = 0;
    
    FontStyle(int styleCode){
        code = styleCode;
    }
    
    /**
     * Returns the font style property code
     * @return Returns with style code
     */
    public int getCode(){
        return code;
    }
    
    
    /**
     * It identifies if the this font style format is bold or not
     * @return Returns with true of bold formats otherwise false
     */
    public boolean IsBold(){
        // Tests the bold bit, so Bold, BoldItalic, BoldUnderline and BoldItalicUnderline all
        // return true; Default returns false.
        return (getCode() & (Bold.getCode())) == Bold.getCode();
    }
    
    /**
     * It identifies if the this font style format is italic or not
     * @return Returns with true of italic formats otherwise false
     */
    public boolean IsItalic(){
        return (getCode() & (Italic.getCode())) == Italic.getCode();
    }
 
    /**
     * It identifies if the this font style format is underline or not
     * @return Returns with true of underline formats otherwise false
     */
    public boolean IsUnderline(){
        return (getCode() & (Underline.getCode())) == Underline.getCode();
    }

}
