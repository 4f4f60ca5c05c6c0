/*
 * Serializable request base carrying only the caller's session information.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;

public class RequestData implements Serializable {
    public SessionInfo userInfo;
}
