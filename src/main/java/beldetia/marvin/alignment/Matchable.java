package beldetia.marvin.alignment;

/**
 * A constraint that can tell whether it is satisfied by the current alignment.
 */
interface Matchable {

    /**
     * True when the constraint holds for the current coordinates of the aligned structures.
     */
    boolean isMatch();
}
