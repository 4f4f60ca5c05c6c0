/*
 * Holds one table cell's look: its size, back, fore and line colours, font, alignment and style.
 * Every field starts from the class defaults, and the setters store values as given, with no
 * checks. The subclasses in DefinedCellFormats change some of these values in their constructors.
 * Assign copies the visual properties from another ICellFormat but leaves the target's width and
 * height alone.
 */
package beldetia.formats.documents.jchemoffice;

import java.awt.Color;
import java.awt.Font;

class CellFormat implements ICellFormat {
    /**
     * The static constants below are set when the class loads, before any instance field, so these
     * initializers see 100 even though the constants are declared later.
     */
    private int _width = DEFAULT_CELL_WIDTH;
    private int _height = DEFAULT_CELL_HEIGHT;

    public static final int DEFAULT_CELL_WIDTH = 100;
    public static final int DEFAULT_CELL_HEIGHT = 100;
    /**
     * FontStyle.Default has code 0, the same value as Font.PLAIN, so the default font is plain
     * 12-point Courier.
     */
    public static final java.awt.Font DEFAULT_FONT = new java.awt.Font("Courier", FontStyle.Default.getCode(), 12);
    public static final Color DEFAULT_BACK_COLOR = Color.white;
    public static final Color DEFAULT_FORE_COLOR = Color.black;
    /**
     * Built once at class load and shared by every instance that keeps the default line colour.
     */
    public static final Color DEFAULT_LINE_COLOR = StringUtil.GetColorFromCode("4F81BD");
    
    private Font _font = DEFAULT_FONT;
    private Color _backColor = DEFAULT_BACK_COLOR;
    private Color _foreColor = DEFAULT_FORE_COLOR;
    private Color _lineColor = DEFAULT_LINE_COLOR;
    /**
     * Default carries code 0 in both enums.
     */
    private FontAlignment _fontAlignment = FontAlignment.Default;
    private FontStyle _fontStyle = FontStyle.Default;
    
    
    //<editor-fold defaultstate="collapsed" desc=" Creators ">
    public CellFormat(){
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Properties ">
    public int getWidth(){
        return _width;
    }
    public void setWidth(int width){
        _width = width;
    }
    public int getHeight(){
        return _height;
    }
    public void setHeight(int height){
        _height = height;
    }
    public Color getBackColor(){
        return _backColor;
    }
    public void setBackColor(Color color){
        _backColor = color;
    }
    public Color getForeColor(){
        return _foreColor;
    }
    public void setForeColor(Color color){
        _foreColor = color;
    }
    public Font getFont(){
        return _font;
    }
    public void setFont(Font font){
        _font = font;
    }
    public FontAlignment getAlignment(){
        return _fontAlignment;
    }
    public void setAlignment(FontAlignment fontAlignment){
        _fontAlignment = fontAlignment;
    }
    public FontStyle getStyle(){
        return _fontStyle;
    }
    public void setStyle(FontStyle fontStyle){
        _fontStyle = fontStyle;
    }
    public Color getLineColor(){
        return _lineColor;
    }
    public void setLineColor(Color color){
        _lineColor = color;
    }
    //</editor-fold>


    //<editor-fold defaultstate="collapsed" desc=" Methods ">
    
    /**
     * Gets the formatting properties of the specified table cell
     * @param source Source cell format
     */
    public void Assign(ICellFormat source){
        // Only these six properties are copied. A 200 by 50 cell that takes on the Header format
        // keeps its 200 by 50 size.
        _backColor = source.getBackColor();
        _font = source.getFont();
        _fontAlignment = source.getAlignment();
        _fontStyle = source.getStyle();
        _foreColor = source.getForeColor();
        _lineColor = source.getLineColor();
    }
    //</editor-fold>
}
