package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.RequestData;

/**
 * RMI transfer object for fingerprint insert service.
 *
 */
public class InsertFpReqData extends RequestData {

    /**
     * Carries the fingerprint as a bit string; no other field is added beyond those of
     * RequestData.
     */
    public String fpAsBitString;
}
