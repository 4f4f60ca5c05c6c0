package beldetia.sss.search.matcher.regionalized;

/**
 * A region of regionalized electron matching: a tautomer region of a structure (real) or the
 * electron need of one query bond type (logical).
 */
public interface IRegion {

    /** The electrons and bonds one matched bond of this region takes. */
    ExpansionConstraint expansionConstraint();

    /** The electrons of the region. */
    int getElectronCount();

    /** The valence checker of a real target region, null for logical regions. */
    ValenceChecker getValenceChecker();

    /** Returns true for logical regions, which take part without an electron budget. */
    boolean isLogical();
}
