package beldetia.alchemist.configbuilder;

/**
 * Interface for supporting to check element licensing status
 */
public interface LicenseSupport {
    
    /**
     * Checks if product is licensed or not
     * 
     * @param product The given product
     * @return True/False
     */
    public boolean isLicensed(String product);
    
    /**
     * Refreshing the licenses
     */
    public void refresh();
    
}
