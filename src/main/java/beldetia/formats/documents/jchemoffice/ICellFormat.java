package beldetia.formats.documents.jchemoffice;

import java.awt.Color;
import java.awt.Font;

/**
 * Format of a cell in Office formats
 */
public interface ICellFormat {
    
    // <editor-fold defaultstate="collapsed" desc=" Properties ">
    
    /**
     * Gets the width of the table cell
     * @return Width of the current cell
     */
    public int getWidth();

    /**
     * Sets the width of the table cell
     * @param width Sets the width of the current cell
     */
    public void setWidth(int width);

    /**
     * Gets the height of the table cell
     * @return Height of the current cell
     */
    public int getHeight();
    
    /**
     * Sets the height of the table cell
     * @param height Sets the height of the current cell
     */
    public void setHeight(int height);

    /**
     * It gets the back color of the current cell
     * @return Background color of the current cell
     */
    public Color getBackColor();
    
    /**
     * It sets the background color of the current cell
     * @param color Sets the background color of the current cell
     */
    public void setBackColor(Color color);

    /**
     * It gets the fore color of the current cell
     * @return The color of the table text
     */
    public Color getForeColor();
    
    /**
     * It sets the fore color of the current cell
     * @param color Foreground color of the current cell
     */
    public void setForeColor(Color color);

    /**
     * It gets the line color of the current cell
     * @return Line color of the table
     */
    public Color getLineColor();
    
    /**
     * It sets the line color of the current cell
     * @param color The line color of the current table cell
     */
    public void setLineColor(Color color);

    /**
     * It gets the font of the current cell
     * @return Font of the text in the cell
     */
    public Font getFont();
    
    /**
     * It sets the font of the current cell
     * @param font The font of the current table cell
     */
    public void setFont(Font font);
    
    /**
     * It gets the alignment of the current cell
     * @return Alignment style of the current cell
     */
    public FontAlignment getAlignment();
    
    /**
     * It sets the alignment of the current cell
     * @param fontAlignment The alignment style of the current table cell
     */
    public void setAlignment(FontAlignment fontAlignment);
    
    /**
     * It gets the font style of the current cell
     * @return Font style of the current cell's text
     */
    public FontStyle getStyle();
    
    /**
     * It sets the font style of the current cell
     * @param fontStyle The font style of the current table cell
     */
    public void setStyle(FontStyle fontStyle);
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc=" Methods ">
    
    /**
     * Gets the formatting properties of the specified table cell
     * @param source Source cell format
     */
    public void Assign(ICellFormat source);
    
    // </editor-fold>
}
