/*
 * Lists the kinds of structure collection and maps each to and from an integer table type code
 * through TableType, with one predicate per constant. MOLECULES is the default.
 */
package beldetia.jchem.base.storage;

import beldetia.jchem.db.TableType;

public enum StructureCollectionType {
    MOLECULES,
    REACTIONS,
    ANY_STRUCTURES,
    MARKUSH_LIBRARIES,
    QUERY_STRUCTURES;

    StructureCollectionType() {
    }

    StructureCollectionType(int tableTypeConstant) {
    }

    public static StructureCollectionType getDefault() {
        return MOLECULES;
    }

    /**
     * Returns the value of the table type constant assigned to this structure collection type.
     * 
     * @return an integer value representing structure collection type of the given table
     * @see TableType
     */
    public int getTableTypeConstant() {
        // Codes follow declaration order, from MOLECULES as 0 to QUERY_STRUCTURES as 4. The
        // default branch is reached only by a constant that has no case.
        switch (this) {
            case MOLECULES:
                return 0;

            case REACTIONS:
                return 1;

            case ANY_STRUCTURES:
                return 2;

            case MARKUSH_LIBRARIES:
                return 3;

            case QUERY_STRUCTURES:
                return 4;

            default:
                throw new IllegalArgumentException("Unexpected collection type:" + this);
        }
    }

    /**
     * Converts table type constant to enum constant.
     * 
     * @see TableType
     */
    public static StructureCollectionType fromTableTypeConstant(int tableType) {
        // The integer is first resolved through TableType.fromLegacyCode, and each TableType
        // constant maps to the value of the same name here. A round trip through
        // getTableTypeConstant therefore depends on fromLegacyCode agreeing with the codes above.
        switch (TableType.fromLegacyCode(tableType)) {
            case MOLECULES:
                return MOLECULES;

            case REACTIONS:
                return REACTIONS;

            case ANY_STRUCTURES:
                return ANY_STRUCTURES;

            case MARKUSH_LIBRARIES:
                return MARKUSH_LIBRARIES;

            case QUERY_STRUCTURES:
                return QUERY_STRUCTURES;

            default:
                // Reached for TableType values with no matching case. The message reports the
                // original integer, not the TableType value.
                throw new IllegalArgumentException("Unexpected table type:" + tableType);
        }
    }

    /**
     * Each predicate is an identity check against a single constant, so exactly one of the five is
     * true for any value.
     */
    public boolean isMolecule() {
        return this == MOLECULES;
    }

    public boolean isReaction() {
        return this == REACTIONS;
    }

    public boolean isQuery() {
        return this == QUERY_STRUCTURES;
    }

    public boolean isMarkush() {
        return this == MARKUSH_LIBRARIES;
    }

    public boolean isAny() {
        return this == ANY_STRUCTURES;
    }

}
