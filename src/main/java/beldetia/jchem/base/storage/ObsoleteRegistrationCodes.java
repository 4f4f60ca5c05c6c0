/*
 * Serializable value object that carries three registration codes through a table conversion. The
 * constructor sets all three fields, and because they are public and non-final they can be changed
 * afterwards.
 */
package beldetia.jchem.base.storage;

import java.io.Serializable;

/**
 * Encapsulates obsolete registration codes in case of table conversion.
 */
public class ObsoleteRegistrationCodes implements Serializable {
    /**
     * Kept fixed so that instances serialized earlier can still be read while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 8027769649419018851L;

    public long registrationCode;
    public long clusterRegistrationCode;
    public String cartridgeRegistrationCode;

    public ObsoleteRegistrationCodes(long registrationCode, long clusterRegistrationCode, String cartridgeRegistrationCode) {
        this.registrationCode = registrationCode;
        this.clusterRegistrationCode = clusterRegistrationCode;
        this.cartridgeRegistrationCode = cartridgeRegistrationCode;
    }
}
