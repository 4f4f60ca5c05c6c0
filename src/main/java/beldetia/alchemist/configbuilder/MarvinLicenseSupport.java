package beldetia.alchemist.configbuilder;

import beldetia.license.LicenseManager;

/**
 * Implementation of the {@link LicenseSupport} for Marvin Bean licenses
 */
public class MarvinLicenseSupport implements LicenseSupport {

    /*
     * (non-Javadoc)
     * @see beldetia.alchemist.configbuilder.LicenseSupport#refresh()
     */
    public void refresh(){
        // Refresh and lookup are delegated to the static LicenseManager, so all instances share
        // one license state.
        LicenseManager.refresh();
    } 

    /*
     * (non-Javadoc)
     * @see beldetia.alchemist.configbuilder.LicenseSupport#isLicensed(java.lang.String)
     */
    public boolean isLicensed(String product){
        return LicenseManager.isLicensed(product);
    }

}
