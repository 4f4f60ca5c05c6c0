package beldetia.struc.features;

/**
 * Features of multicenter S-groups.
 */
public enum MulticenterSgroupFeature {
    /**
     * Set only when the S-group has a central atom.
     */
    CENTRAL_ATOM
}
