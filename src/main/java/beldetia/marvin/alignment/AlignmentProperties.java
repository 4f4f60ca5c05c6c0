/*
 * Named presets that bundle the settings AlignmentBase.setProperty copies into the molecule
 * factory: proximity potential, handling of unspecified colors, coloring scheme, node type,
 * orientation anchor and distance-range generation. Each preset also carries an orientation type,
 * read through getOrientation. All presets here leave distance-range generation off. The nested
 * enums list the values these settings take, and NodeType and FlexibilityMode attach constants to
 * each value.
 */
package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 *
 * Default set of alignment props; presets properties used for calculation.
 *
 */
public enum AlignmentProperties implements Serializable {

    /**
     * The only preset with GAUSS_VOLUME_SIMPLE_44, whose nodes use the hydrogen filter.
     */
    GAUSS_44_SAME(
    ProximityPotentialType.PROX_SIMPLE,
    ColorNotSpecifiedCase.ACCEPT_ONLY_SAME,
    ColoringScheme.SAME,
    NodeType.GAUSS_VOLUME_SIMPLE_44,
    OrientationType.ALL_PERM,
    OrientationAnchor.MAX_4_DISTANT_POINTS,
    false
    ),
    GAUSS_FAST_EXTENDED_ATOMTYPE(
    ProximityPotentialType.PROX_SIMPLE,
    ColorNotSpecifiedCase.ACCEPT_ONLY_SAME,
    ColoringScheme.EXTENDED_ATOMTYPES,
    NodeType.GAUSS_VOLUME_SIMPLE_FAST,
    OrientationType.ALL_PERM,
    OrientationAnchor.MAX_4_DISTANT_POINTS,
    false
    ),
    /**
     * Differs from the two neighbouring FAST presets only in its coloring scheme.
     */
    GAUSS_FAST_SHAPE_ONLY(
    ProximityPotentialType.PROX_SIMPLE,
    ColorNotSpecifiedCase.ACCEPT_ONLY_SAME,
    ColoringScheme.SAME,
    NodeType.GAUSS_VOLUME_SIMPLE_FAST,
    OrientationType.ALL_PERM,
    OrientationAnchor.MAX_4_DISTANT_POINTS,
    false
    ),
    GAUSS_FAST_PHARMACOPHORE(
    ProximityPotentialType.PROX_SIMPLE,
    ColorNotSpecifiedCase.ACCEPT_ONLY_SAME,
    ColoringScheme.PHARMACOPHORE,
    NodeType.GAUSS_VOLUME_SIMPLE_FAST,
    OrientationType.ALL_PERM,
    OrientationAnchor.MAX_4_DISTANT_POINTS,
    false
    ),
    /**
     * The only preset with spheric nodes and no reorientation: ALIGN_AS_IS with no anchor.
     */
    PAIRED(
    ProximityPotentialType.PROX_SIMPLE,
    ColorNotSpecifiedCase.ACCEPT_ONLY_SAME,
    ColoringScheme.EXTENDED_ATOMTYPES,
    NodeType.SPHERIC,
    OrientationType.ALIGN_AS_IS,
    OrientationAnchor.NOTHING,
    false
    ),
    /**
     * Matches GAUSS_FAST_EXTENDED_ATOMTYPE except for MCS orientation and no anchor.
     */
    @Deprecated GAUSS_FAST_EXTENDED_ATOMTYPE_MCS(
    ProximityPotentialType.PROX_SIMPLE,
    ColorNotSpecifiedCase.ACCEPT_ONLY_SAME,
    ColoringScheme.EXTENDED_ATOMTYPES,
    NodeType.GAUSS_VOLUME_SIMPLE_FAST,
    OrientationType.MCS,
    OrientationAnchor.NOTHING,
    false
    );


    private boolean distancerangeSet;
    private ProximityPotentialType proxy;
    private ColorNotSpecifiedCase notSpec;
    private ColoringScheme color;
    private NodeType type;
    private OrientationType orientation;
    private OrientationAnchor shape;

    /**
     * The first parameter is the proximity type and the last is the distance-range flag; this
     * order differs from the field order.
     */
    AlignmentProperties (ProximityPotentialType pr,ColorNotSpecifiedCase notSpec, ColoringScheme color, NodeType type, OrientationType orientation, OrientationAnchor shape, boolean distancerangeSet) {
        this.notSpec = notSpec;
        this.color = color;
        this.type = type;
        this.orientation = orientation;
        this.shape = shape;
        this.distancerangeSet = distancerangeSet;
        this.proxy = pr;

    }

    public ColoringScheme getColor() {
        return color;
    }


    public boolean isDistancerangeSet() {
        return distancerangeSet;
    }


    public ColorNotSpecifiedCase getNotSpec() {
        return notSpec;
    }


    public OrientationType getOrientation() {
        return orientation;
    }


    ProximityPotentialType getProxy() {
        return proxy;
    }


    OrientationAnchor getShape() {
        return shape;
    }


    NodeType getType() {
        return type;
    }

    enum ProximityPotentialType implements Serializable {

        PROX_SIMPLE, PROX_COMPLEX, PROX_GAUSS, NONE
    };

    /**
     * What to do if this type is not specified
     */
    public static enum ColorNotSpecifiedCase {

        ACCEPT_ONLY_SAME, DENY_IF_NOT_SPECIFIED, EVERY_WEIGHT_IS_ONE
    }

    /**
     * Coloring scheme for alignment.
     */
    public static enum ColoringScheme implements Serializable{

        /**
         * RADICAL for RADICAL, RING for RING; BOND for BOND, ...
         */
        SAME,
        /**
         * Based on AtomType
         */
        ATOM_TYPES,
        /**
         * Extended atom types; UNSAT; NBHD; config; ring radical;
         */
        EXTENDED_ATOMTYPES,
        /**
         * Based on pharmacophore features
         */
        PHARMACOPHORE
    };

    public static enum OrientationType implements Serializable{

        @Deprecated MCS,
        SIMPLE,
        ALIGN_AS_IS,
        ALL_PERM
    };

    /**
     * Pairs two degree-of-freedom types, read through getDf1 and getDf2. In every mode except
     * KEEP_BOTH_FLEXIBLE the first is FIXED. KEEP_BOTH_RIGID still lets the second translate and
     * rotate.
     */
    public static enum FlexibilityMode {
        KEEP_BOTH_RIGID(
        DegreeOfFreedomType.FIXED,
        DegreeOfFreedomType.TRANSLATE_ROTATE
        ),
        /**
         * Every molecule is treated as a flexible molecule.
         */
        KEEP_BOTH_FLEXIBLE(
        DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE,
        DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE
        ),
        KEEP_FIRST_RIGID_SECOND_FLEXIBLE(
        DegreeOfFreedomType.FIXED,
        DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE),
        KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA(
        DegreeOfFreedomType.FIXED,
        DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE_EXTRA);

        private final DegreeOfFreedomType df1, df2;

        FlexibilityMode(DegreeOfFreedomType df1, DegreeOfFreedomType df2) {
            this.df1 = df1;
            this.df2 = df2;
        }

        public DegreeOfFreedomType getDf1() {
            return df1;
        }

        public DegreeOfFreedomType getDf2() {
            return df2;
        }

    }
    
    public static enum DegreeOfFreedomType {
        FIXED,
        TRANSLATE_ROTATE,
        TRANSLATE_ROTATE_FLEXIBLE,
        TRANSLATE_ROTATE_FLEXIBLE_EXTRA
    };

    /**
     * Each value carries a neighbour limit, a product limit, a hydrogen-filter flag and a
     * Gauss-like flag. Every value is Gauss-like, including SPHERIC, and only the 44 and 45 types
     * filter hydrogens.
     */
    public static enum NodeType implements Serializable {

        SPHERIC(2, 2, false, true),
        /**
         * Integer.MAX_VALUE as the product limit means no int count can exceed it.
         */
        GAUSS_VOLUME_SIMPLE_FULL(1, Integer.MAX_VALUE, false, true),
        GAUSS_VOLUME_SIMPLE_FAST(2, 2, false, true),
        GAUSS_VOLUME_SIMPLE_45(4, 5, true, true),
        GAUSS_VOLUME_SIMPLE_44(4, 4, true, true);

        private final int acceptNeighbor, acceptProduct;
        private final boolean hydrogenFilter, gaussLike;

        NodeType(int acceptNeighbor, int acceptProduct, boolean hydrogenFilter, boolean gaussLike) {
            this.acceptNeighbor = acceptNeighbor;
            this.acceptProduct = acceptProduct;
            this.hydrogenFilter = hydrogenFilter;
            this.gaussLike = gaussLike;
        }

        boolean isGaussLike() {
            return gaussLike;
        }

        int getAcceptNeighbor() {
            return acceptNeighbor;
        }

        int getAcceptProduct() {
            return acceptProduct;
        }

        boolean isHydrogenFilter() {
            return hydrogenFilter;
        }

    };


    enum OrientationAnchor implements Serializable {

        MAX_DISTANCE,
        MAX_DISTANCE_WITH_CENTER,
        /**
         * Only 4 points.
         */
        MAX_4_DISTANT_POINTS,
        NOTHING,
        @Deprecated ADAPTIVE

    };


}
