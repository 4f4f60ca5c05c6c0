package beldetia.core.builders;

/**
 * Sets the properties of a new abbreviated-group atom (the contracted form of an abbreviation)
 * and adds the group to the molecule being built.
 *
 * @param <A> type identifying the atoms
 */
public interface AbbreviationAtomBuilder<A> {

    /** Sets the name shown when the group is attached on its left side. */
    void setLeftName(String name);

    /** Sets the name shown when the group is attached on its right side. */
    void setRightName(String name);

    /** Sets the 2D coordinates of the group atom. */
    void setCoordinates(double x, double y);

    /** Adds the group to the molecule and returns its group atom. */
    A add();
}
