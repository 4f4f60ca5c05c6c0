/*
 * Serializable holder for a list of licenses, each a string-to-string map.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class LicenseInfo implements Serializable {
    public List<Map<String,String>> licenseMapList;
}
