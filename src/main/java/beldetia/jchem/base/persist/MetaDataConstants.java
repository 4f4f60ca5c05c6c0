/*
 * String keys and a prefix used to name metadata entries, with table-level keys grouped in the
 * nested Table class. Both classes hold only constants and, being abstract, cannot be instantiated
 * directly.
 */
package beldetia.jchem.base.persist;

/**
 * Metadata constants.
 *
 */
public abstract class MetaDataConstants {
    public static final String PROPERTY_TABLE_IDENTIFIER = "propertytable.identifier";
    /**
     * Only the prefix text is fixed here. Whatever is appended after "PT_ID_" is not set in this
     * class.
     */
    public static final String PROPERTY_TABLE_IDENTIFIER_PREFIX = "PT_ID_";

    /**
     * Metadata constants for the structure table.
     */
    public abstract static class Table {
        /**
         * The stored key is the string value, not the constant name. For example, JCHEM_VERSION
         * maps to the mixed-case "JChemVersion", unlike the camel-case values beside it.
         */
        public static final String VERSION = "version";
        public static final String MD_VERSION = "mdVersion";
        public static final String CT_VERSION = "ctVersion";
        public static final String JCHEM_VERSION = "JChemVersion";
        public static final String TYPE = "tableType";
        public static final String VALIDITY_TIMESTAMP = "validityTimestamp";
        public static final String CREATION_TIME = "creationTime";
        public static final String ABSOLUTE_STEREO = "absoluteStereo";
        public static final String TAUTOMER_DUPLICATE_FILTERING = "tautomerDuplicateFiltering";
        public static final String TAUTOMER_PROTECTS_CHIRALITY = "genericTautomerProtectsChirality";
        public static final String STANDARDIZER_CONFIG = "standardizerConfig";
        public static final String STANDARDIZER_QUERY_CONFIG = "standardizerQueryConfig";
        /**
         * The four fingerprint keys share the dotted "fingerprint." prefix in their values, which
         * sets them apart from the flat keys around them.
         */
        public static final String FP_NUM_OF_COLS = "fingerprint.numberOfStrucFPCols";
        public static final String FP_NUM_OF_EDGES = "fingerprint.numberOfEdges";
        public static final String FP_NUM_OF_ONES = "fingerprint.numberOfOnes";
        public static final String FP_NUM_OF_BITS = "fingerprint.numberOfBits";
        public static final String FP_STRUC_KEYS = "fingerprint.structuralKeys";
        public static final String DUPLICATE_FILTERING = "duplicateFiltering";
        public static final String SWITCH_OFF_ALL_PROTECTIONS = "switchOffAllProtections";
        /**
         * The constant name says cartridge and dupfilter, but the key written is
         * "exclusiveDuplicateFiltering".
         */
        public static final String CARTRIDGE_DUPFILTER_EXCLUSIVE = "exclusiveDuplicateFiltering";

        /** An OBSOLETE metadata key. */
        public static final String CARTRIDGE_OBSOLETE_INDEX_ERROR_HANDLING_MODE = "haltOnBadFormat";

        /**
         * Its value "indexErrorHandling" differs from the obsolete "haltOnBadFormat" key above, so
         * the two are separate entries.
         */
        public static final String CARTRIDGE_INDEX_ERROR_HANDLING_MODE = "indexErrorHandling";
        public static final String CARTRIDGE_IDX_SUBTYPE_PROPKEY = "idxSubType";
        public static final String CARTRIDGE_ERROR_TABLE_NAME = "errorTableName";
        public static final String CACHE_UPDATER_TYPE = "cacheUpdaterType";
    }

}
