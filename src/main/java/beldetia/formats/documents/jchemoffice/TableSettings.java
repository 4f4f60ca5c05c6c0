package beldetia.formats.documents.jchemoffice;

/**
 * Settings of a table: where it goes in the document (page 0, top left by default).
 */
class TableSettings implements ISettings {

    /**
     * Starts with a default location, so getLocation returns null only after null has been set.
     */
    private Location location = new Location();

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }
}
