package beldetia.sss.search.matcher.regionalized;

import beldetia.struc.BondType;
import beldetia.struc.MolBond;

/**
 * The logical regions: one per bond type (a bond outside tautomer regions is matched by its
 * type's electron need), and the region of the unmatched remainder.
 */
public final class AuxilaryRegion implements IRegion {

    /**
     * Shared constants: the private constructor means no other instances exist.
     */
    public static final AuxilaryRegion unMatched = new AuxilaryRegion(ExpansionConstraint.UNMATCHED, "unmatched");
    public static final AuxilaryRegion eSingleBond = new AuxilaryRegion(ExpansionConstraint.SINGLE, "single");
    public static final AuxilaryRegion eDoubleBond = new AuxilaryRegion(ExpansionConstraint.DOUBLE, "double");
    public static final AuxilaryRegion eTripleBond = new AuxilaryRegion(ExpansionConstraint.TRIPLE, "triple");
    public static final AuxilaryRegion eAromatic = new AuxilaryRegion(ExpansionConstraint.AROMATIC, "aromatic");
    public static final AuxilaryRegion eCoordinate = new AuxilaryRegion(ExpansionConstraint.COORDINATE, "coordinate");
    public static final AuxilaryRegion eAnyBond = new AuxilaryRegion(ExpansionConstraint.ANY, "any");
    public static final AuxilaryRegion eSorDBond = new AuxilaryRegion(ExpansionConstraint.SINGLE_OR_DOUBLE, "single or double");
    public static final AuxilaryRegion eSorABond = new AuxilaryRegion(ExpansionConstraint.SINGLE_OR_AROMATIC, "single or aromatic");
    public static final AuxilaryRegion eDorABond = new AuxilaryRegion(ExpansionConstraint.DOUBLE_OR_AROMATIC, "double or aromatic");

    private final ExpansionConstraint constraint;
    private final String name;

    private AuxilaryRegion(ExpansionConstraint constraint, String name) {
        this.constraint = constraint;
        this.name = name;
    }

    /** The region of a bond type. */
    public static AuxilaryRegion of(BondType type) {
        // A null type throws NullPointerException, because Java's switch on an enum does so.
        switch (type) {
            case SINGLE:
                return eSingleBond;
            case DOUBLE:
                return eDoubleBond;
            case TRIPLE:
                return eTripleBond;
            case AROMATIC:
                return eAromatic;
            case COORDINATE:
                return eCoordinate;
            case SINGLE_OR_DOUBLE:
                return eSorDBond;
            case SINGLE_OR_AROMATIC:
                return eSorABond;
            case DOUBLE_OR_AROMATIC:
                return eDorABond;
            default:
                // Any other bond type is matched as any bond, 2 to 6 electrons.
                return eAnyBond;
        }
    }

    public static AuxilaryRegion of(MolBond bond) {
        return of(bond.getBondType());
    }

    @Override
    public ExpansionConstraint expansionConstraint() {
        return constraint;
    }

    @Override
    public int getElectronCount() {
        // The budget is the constraint's maximum: a double region counts 4, while any and
        // unmatched count 6.
        return constraint.maxElectrons();
    }

    @Override
    public ValenceChecker getValenceChecker() {
        // Logical regions have no valence checker, so callers must check isLogical before using
        // it.
        return null;
    }

    @Override
    public boolean isLogical() {
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
