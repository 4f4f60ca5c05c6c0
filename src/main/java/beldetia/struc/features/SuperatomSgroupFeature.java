package beldetia.struc.features;

/**
 * Features of superatom (abbreviation) S-groups.
 */
public enum SuperatomSgroupFeature {
    ATTACHMENT_POINT,
    ATTACHMENT_POINT_ORDER,
    /**
     * LEFTNAME and RIGHTNAME are always added together, from a '|' in the subscript.
     */
    LEFTNAME,
    RIGHTNAME
}
