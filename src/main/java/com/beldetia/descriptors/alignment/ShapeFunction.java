package com.beldetia.descriptors.alignment;

import beldetia.marvin.alignment.AlignmentProperties;

/**
 * The volume function the atoms of an aligned shape are represented with; each maps to a node
 * type of the alignment module.
 */
public enum ShapeFunction {

    /** Hard spheres. */
    SPHERIC(AlignmentProperties.NodeType.SPHERIC),
    /** Gaussian atoms, pairwise overlaps only (the fast default). */
    GAUSSIAN(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST),
    /** Gaussian atoms with higher order overlaps. */
    GAUSSIAN_FULL(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FULL);

    private final AlignmentProperties.NodeType nodeType;

    /**
     * The node type is fixed per constant. GAUSSIAN is the default in both comparator parameter
     * builders.
     */
    ShapeFunction(AlignmentProperties.NodeType nodeType) {
        this.nodeType = nodeType;
    }

    /** The node type the alignment molecules are built with. */
    public AlignmentProperties.NodeType getNodeType() {
        return nodeType;
    }
}
