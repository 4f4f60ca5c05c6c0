package beldetia.struc;

/**
 * A molecule graph made of a root structure and R-group definitions, each with member graphs.
 */
public interface RgMoleculeGraphIface {

    /** The root structure. */
    MoleculeGraph getRootG();

    /** Number of R-group definitions. */
    int getRgroupCount();

    /** The id (R-group number) of the i-th definition. */
    int getRgroupId(int i);

    /** The id of the R-group bridging the two R-groups of the bridge id, or -1. */
    int getRgroupId(RgroupBridgeId bridgeId);

    /** The label shown for the i-th definition, e.g. "R1". */
    String getRgroupDisplayLabel(int i);

    /** Number of members of the i-th definition. */
    int getRgroupMemberCount(int i);

    /** The j-th member of the i-th definition. */
    MoleculeGraph getRgroupMemberG(int i, int j);
}
