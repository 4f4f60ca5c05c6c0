package beldetia.marvin.io;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.struc.MProp;

/**
 * Instance access to the property conversions of {@link MPropHandler}, for callers that load
 * it as a module.
 */
public class MPropHandlerUtil implements MPropHandlerIface {

    /**
     * Converts a property to a string.
     * @param p the property
     * @param fmt the molecule format of molecule properties, or null for the default
     */
    @Override
    public String convertToString(MProp p, String fmt) {
        // This delegates to the static conversion so that it can be reached through
        // MPropHandlerIface.
        return MPropHandler.convertToString(p, fmt);
    }
}
