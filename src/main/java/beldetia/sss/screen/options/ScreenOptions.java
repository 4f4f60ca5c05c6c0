package beldetia.sss.screen.options;

import beldetia.sss.search.options.AtomPropertyMatchingOption;

/**
 * The options the screening (descriptor comparison before the atom-by-atom search) depends on.
 */
public abstract class ScreenOptions {

    /**
     * Charge, isotope and radical matching are the only search options a screen sees through this
     * class.
     */
    public abstract AtomPropertyMatchingOption getChargeMatchingOption();

    public abstract AtomPropertyMatchingOption getIsotopeMatchingOption();

    public abstract AtomPropertyMatchingOption getRadicalMatchingOption();
}
