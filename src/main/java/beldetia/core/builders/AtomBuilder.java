package beldetia.core.builders;

import beldetia.struc.AtomProperty;

/**
 * Sets the properties of a new atom and adds it to the molecule being built.
 *
 * @param <A> type identifying the atoms
 */
public interface AtomBuilder<A> {

    /** Reaction stereo flag of an atom: configuration inverted or retained by the reaction. */
    enum ReactionStereo {
        /**
         * These are the only two values. The configuration is either inverted or kept by the
         * reaction.
         */
        INVERSION, RETENTION
    }

    /** Sets the element. */
    void setAtomicNumber(int atno);

    /** Sets the mass number (0: natural abundance). */
    void setIsotope(int massno);

    /** Sets the formal charge. */
    void setCharge(int charge);

    /** Sets the 2D coordinates. */
    void setCoordinates(double x, double y);

    /** Sets the radical state. */
    void setRadical(AtomProperty.Radical radical);

    /**
     * Makes the atom a query atom of the given kind, one of the
     * {@link beldetia.struc.AtomPropertyType.QueryAtom} codes.
     */
    void setQueryAtom(int type);

    /** Sets the R-group number of an R-atom. */
    void setRgroupId(int id);

    /** Sets the alias (the label shown instead of the element symbol). */
    void setAlias(String alias);

    /** Shows a hydrogen isotope with its special symbol (D, T). */
    void setSpecialSymbol(boolean special);

    /** Sets the atom map number. */
    void setMap(int map);

    /**
     * Sets the enhanced stereo group.
     *
     * @param type one of the {@link beldetia.struc.AtomPropertyType.EnhancedStereo} codes
     * @param number the group number (ignored for ABS)
     */
    void setEnhancedStereo(int type, int number);

    /** Sets the reaction stereo flag. */
    void setReactionStereo(ReactionStereo stereo);

    /** Sets the valence property (0: no explicit valence). */
    void setValenceProp(int valence);

    /** Makes the atom a link node repeated at most the given number of times. */
    void setLinkNode(int repeatCount);

    /** Sets the extra label shown beside the atom. */
    void setExtraLabel(String label);

    /**
     * Sets a query property: "s" substitution count, "rb" ring bond count, "0" generic group
     * (value -1: any).
     */
    void setQueryProperty(String name, int value);

    /** Sets the atomic numbers of an atom list (or not-list) query atom. */
    void setList(int[] atnos);

    /** Adds the atom to the molecule and returns it. */
    A add();
}
