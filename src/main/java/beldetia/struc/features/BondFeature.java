package beldetia.struc.features;

/**
 * Bond features of a structure: bond types, query bond types and bond stereo.
 */
public enum BondFeature {
    SINGLE,
    DOUBLE,
    TRIPLE,
    AROMATIC,
    COORDINATE,
    HYDROGEN,
    ANY,
    SINGLE_OR_DOUBLE,
    SINGLE_OR_AROMATIC,
    DOUBLE_OR_AROMATIC,
    /**
     * From here on the constants are added alongside a bond type, not instead of one.
     */
    QUERY_STRING,
    TOPOLOGY,
    REACTING_CENTER,
    WEDGE,
    E_Z_STEREO,
    GLOBAL_DOUBLE_BOND_STEREO,
    LOCAL_DOUBLE_BOND_STEREO
}
