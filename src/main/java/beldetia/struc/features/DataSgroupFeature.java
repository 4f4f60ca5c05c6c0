package beldetia.struc.features;

/**
 * Features of data S-groups: the field and its display.
 */
public enum DataSgroupFeature {
    FIELD_NAME,
    FIELD_DATA,
    /**
     * Set for any field type other than DataSgroup.FT_FORMATTED.
     */
    FIELD_TYPE,
    UNITS,
    UNIT_DISPLAYED,
    CONTEXT,
    TAG,
    PLACEMENT,
    DATA_DETACHED,
    DATA_DISPLAY_POSITION,
    DISPLAYED_CHARS,
    DISPLAYED_LINES,
    QUERY_CODE,
    QUERY_OPTIONS
}
