package beldetia.formats.documents.jchemoffice;

import java.awt.Color;
import java.awt.Font;

/**
 * Pre defined cell formats for tables to define distinctive table cells
 */
class DefinedCellFormats{

    //<editor-fold defaultstate="collapsed" desc=" Fields ">
    static ICellFormat Header = new HeaderCellFormat();
    /**
     * These are shared static instances; changing one through a setter changes it for every table
     * that uses it.
     */
    static ICellFormat Row1 = new Row1CellFormat();
    static ICellFormat Row2 = new Row2CellFormats();
    //</editor-fold>
    
    
    //<editor-fold defaultstate="collapsed" desc=" Nested Classes ">
     /**
      * Special cell formats for header cells
      */ 
    private static class HeaderCellFormat extends CellFormat{
        
        // <editor-fold defaultstate="collapsed" desc=" Creators ">
        HeaderCellFormat(){
            // White text on a blue header, bold 16 pt, centered.
            setForeColor(new Color(255,255,255));		
            setBackColor(new Color(79,129,189));
            setAlignment(FontAlignment.MiddleCenter);
            
            Font headerFont = new Font("Calibri", Font.BOLD, 16);
            setFont(headerFont);
        }
        // </editor-fold>
    }

    /**
    * Special cell formats for row1 cells
    */
    private static class Row1CellFormat extends CellFormat{

        // <editor-fold defaultstate="collapsed" desc=" Creators ">
        Row1CellFormat(){
            setAlignment(FontAlignment.MiddleCenter);
            // Alternating body rows differ only in background shade; both use plain 14 pt centered
            // text.
            setBackColor(new Color(208,216,232));

            Font headerFont = new Font("Calibri", Font.PLAIN, 14);
            setFont(headerFont);
        }
        // </editor-fold>
    }

    /**
     * Special cell formats for row2 cells
     */
    private static class Row2CellFormats extends CellFormat{
        
        //Creator
        Row2CellFormats(){
            setAlignment(FontAlignment.MiddleCenter);
            
            setBackColor(new Color(233,237,244));
            
            Font headerFont = new Font("Calibri", Font.PLAIN, 14);
            setFont(headerFont);
        }
    }
    //</editor-fold>
}
