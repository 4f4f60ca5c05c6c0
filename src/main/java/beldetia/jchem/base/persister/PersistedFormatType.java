package beldetia.jchem.base.persister;

import beldetia.jchem.base.storage.StructureFlag;
import beldetia.jchem.base.storage.StructureFlagSet;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Describes the supported molecular format, along with structural flag if necessary.
 */
public enum PersistedFormatType {
    /**
     * A null flag means the format leaves no trace in the flag set when it is stored.
     */
    CXSMILES(null),
    CXSMARTS(StructureFlag.CD_SMILES_CONTAINS_CXSMARTS),
    SMILES_2D(null),
    COMPACT(null);

    private final StructureFlag persistencyFlag;

    PersistedFormatType(final StructureFlag persistencyFlag) {
        this.persistencyFlag = persistencyFlag;
    }

    /**
     * Returns the structure flag connected with this persistency type.
     *
     * @return StructureFlag or absent when not connected.
     */
    public Optional<StructureFlag> getStructureFlag() {
        return Optional.fromNullable(persistencyFlag);
    }

    /**
     * returns the enum based on the compatible flag set.
     *
     * @param flagSet The set of flags.
     * @return PersistedFormatType.
     */
    public static PersistedFormatType fromStructureFlagSet(final StructureFlagSet flagSet) {
        Preconditions.checkNotNull(flagSet);

        // Only constants that have a flag can match, so with the current constants only CXSMARTS
        // is ever found this way.
        for (final PersistedFormatType persistedFormatType : values()) {
            final Optional<StructureFlag> optionalFlag = persistedFormatType.getStructureFlag();

            if (optionalFlag.isPresent() && flagSet.contains(optionalFlag.get())) {
                return persistedFormatType;
            }
        }

        // Flag sets with no format flag fall back to SMILES_2D, never to CXSMILES or COMPACT.
        return SMILES_2D;
    }
}
