package beldetia.core.builders;

import beldetia.struc.BondType;

/**
 * Sets the leaving group of an attachment point of an abbreviation: the atom that replaces the
 * attachment when the group is not bonded there.
 */
public interface LeavingGroupBuilder {

    /** Sets the element of the leaving atom. */
    void setAtomicNumber(int atno);

    /** Sets the name of the leaving group (e.g. "OH"), or null. */
    void setAlternativeName(String name);

    /** Sets the type of the bond between the attachment atom and the leaving atom. */
    void setCrossingBondType(BondType type);

    /** Sets the leaving group on the attachment point. */
    void add();
}
