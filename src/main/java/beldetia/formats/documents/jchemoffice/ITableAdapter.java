package beldetia.formats.documents.jchemoffice;

import java.io.IOException;

/**
 * Data adapter of a table in Office formats
 */
interface ITableAdapter {
        /**
     * Adapting the table data to the current location and other settings
     */
    void adapt() throws IOException;
    
    /**
     * Gets the current settings
     * @return Returns with the current state of the settings (location)
     * 
     */
    Location getLocation();
    
    /**
     * This method is not part of the API it only helps the implementation
     * to find the next least point of the previous bitmap addition  
     * @return Returns with the next location based on the previous added image
     */
     Location getNextLocation();

}
