package beldetia.reaction;

import beldetia.struc.Molecule;

/**
 * Enumerates reactant sets: arrays holding one molecule for each reactant of a reaction.
 */
interface ReactantSetEnumeration {

    /**
     * next may still return null when this is true, so callers check both.
     */
    boolean hasNext();

    /**
     * Returns the next reactant set, or null if there is none.
     */
    Molecule[] next();

    /**
     * Estimated progress of the enumeration between 0 and 1.
     */
    double getProgress();
}
