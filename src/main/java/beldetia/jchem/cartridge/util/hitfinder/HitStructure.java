package beldetia.jchem.cartridge.util.hitfinder;

import beldetia.jchem.base.persist.impl.InputData;

/**
 * A structure examined by a {@link HitFinder}.
 */
public interface HitStructure {

    /** The structure as stored. */
    InputData getStructure();

    /** Import options of the structure (see the structure column's flags), or null. */
    String getFlags();
}
