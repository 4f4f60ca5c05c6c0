package beldetia.formats.documents.jchemoffice;

/**
 * Settings of a table in Office formats
 */
public interface ISettings {
    
    /**
     * Get the last created table's location from a document
     * @return If the document is a new one location is (0, 0) otherwise the available location
     */
   Location getLocation();
   
    /**
     * Sets the current location in a document
     * @param location Current location in the document
     */
    void setLocation(Location location);
}
