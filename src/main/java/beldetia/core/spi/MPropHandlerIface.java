package beldetia.core.spi;

import beldetia.struc.MProp;

/**
 * Service that writes molecule properties as text, loaded as a module by property classes.
 */
public interface MPropHandlerIface {

    /**
     * @param p the property
     * @param fmt the molecule format of molecule-valued properties, or null for the default
     * @return the property as text
     */
    String convertToString(MProp p, String fmt);
}
