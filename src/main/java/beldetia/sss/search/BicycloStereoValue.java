package beldetia.sss.search;

import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;

/**
 * Syn/anti configuration of a substituent on the one-atom bridge of a bridged bicycle: it points
 * towards the higher or the lower of the other two bridges, or either (unspecified).
 */
public enum BicycloStereoValue implements CIPValue {
    TOWARDS_HIGHER_BRIDGE, TOWARDS_LOWER_BRIDGE, TOWARDS_EITHER_BRIDGE;

    /** The value of a {@link BicycloStereoDescriptor#getValue()} code. */
    static BicycloStereoValue of(int descriptorValue) {
        // Any code other than the two bridge codes, unset or unknown ones included, gives
        // TOWARDS_EITHER_BRIDGE, so this never throws or returns null.
        switch (descriptorValue) {
            case BicycloStereoDescriptor.TOWARDS_HIGHER_BRIDGE:
                return TOWARDS_HIGHER_BRIDGE;
            case BicycloStereoDescriptor.TOWARDS_LOWER_BRIDGE:
                return TOWARDS_LOWER_BRIDGE;
            default:
                return TOWARDS_EITHER_BRIDGE;
        }
    }
}
