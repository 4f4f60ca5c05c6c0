/*
 * Holds a set of structure flags as a mutable int bit field, where the flag with ordinal i owns
 * bit 1 << i. A set is built from flags, from a string of one-character codes, or from a raw int,
 * and is written back through toInt or toString. The int form depends on the declaration order of
 * StructureFlag, so reordering or inserting constants there changes what stored ints mean.
 */
package beldetia.jchem.base.storage;

import java.io.Serializable;
import java.util.logging.Logger;

public final class StructureFlagSet implements Serializable {
    
    private static final long serialVersionUID = -778539181886936692L;
    private static final Logger LOGGER = Logger.getLogger(StructureFlagSet.class.getName());
    
    /**
     * The bit 1 at the position i means that the StructureFlag values()[i] is set.
     */
    private int flagBits;
    
    static {
        // an int holds at most 32 flag bits
        if (StructureFlag.values().length > 32)
            throw new IllegalArgumentException("StructureFlagSet representation should be changed "
                    + "to support more than 32 structure flags.");
    }
    
    public static StructureFlagSet empty() {
        return new StructureFlagSet(0);
    }

    /**
     * Each flag ORs in its bit, so duplicates are harmless, and an empty argument list gives an
     * empty set.
     */
    public static StructureFlagSet fromFlags(StructureFlag... flags) {
        StructureFlagSet result = StructureFlagSet.empty();
        for (StructureFlag flag : flags) {
            result.add(flag);
        }
        return result;
    }
    
    /**
     * A null string yields an empty set, which matches toString returning null for an empty set.
     * Any unknown character makes the whole string fall back to an empty set after a warning is
     * logged, so valid codes in the same string are dropped too. For example, "mc" gives bits 1 |
     * 4 = 5.
     */
    public static StructureFlagSet fromString(String str) {
        if (str == null)
            return StructureFlagSet.empty();
        try {
            StructureFlagSet result = StructureFlagSet.empty();
            for (int i = 0; i < str.length(); i++) {
                result.add(StructureFlag.fromChar(str.charAt(i)));
            }
            return result;
        } catch (IllegalArgumentException ex) {
            LOGGER.warning("Structure flag string couldn't be read: " + str);
            LOGGER.throwing(StructureFlagSet.class.getName(), "fromString", ex);
            return StructureFlagSet.empty();
        }
    }
    
    /**
     * Stores the int exactly as given, with no check. Bits above the last flag are therefore kept
     * in toInt, equals and hashCode, but they do not appear in toString.
     */
    public static StructureFlagSet fromInt(int code) {
        return new StructureFlagSet(code);
    }
    
    private StructureFlagSet(int flagBits) {
        this.flagBits = flagBits;
    }

    public int toInt() {
        return flagBits;    
    }

    /**
     * Codes are appended in ordinal order, so bits 5 give "mc" whatever order the flags were added
     * in. An empty set gives null, not an empty string.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (StructureFlag flag : StructureFlag.values()) {
            if (contains(flag)) {
                result.append(flag.toChar());
            }
        }
        if (result.length() == 0)
            return null;
        else
            return result.toString();
    }
    
    /**
     * Masks the flag's bit, 1 << ordinal. For example, CHIRAL at ordinal 2 tests the value 4.
     */
    public boolean contains(StructureFlag flag) {
        return (flagBits & flag.bitMask()) > 0;
    }
    
    public boolean isEmpty() {
        return flagBits == 0;
    }
    
    public void add(StructureFlag flag) {
        flagBits |= flag.bitMask();
    }
    
    /**
     * ORs in every bit of the other set, which itself is left unchanged.
     */
    public void add(StructureFlagSet other) {
        flagBits |= other.flagBits;
    }

    public boolean isMarkush() {
        return contains(StructureFlag.MARKUSH);
    }

    public boolean isChiral() {
        return contains(StructureFlag.CHIRAL);
    }

    public boolean isNoRingInfoInFp() {
        return contains(StructureFlag.NO_RING_INFO_IN_FP);
    }
    
    public boolean isReactionMappingIncomplete() {
        return contains(StructureFlag.REACTION_MAPPING_INCOMPLETE);
    }
    
    public boolean isDaylightFormat() {
        return contains(StructureFlag.DAYLIGHT_MODE);
    }

    public boolean isCdSmilesContainsCxsmarts() {
        return contains(StructureFlag.CD_SMILES_CONTAINS_CXSMARTS);
    }

    /**
     * @return Whether the flag set is stored in a compressed representation.
     * This implementation is integer based, so it always returns false.
     */
    public boolean isCompressedFormat() {
        return false;
    }

    /**
     * The hash is the raw bit field, so it changes whenever add is called. A set mutated while
     * held in a hash-based collection will no longer be found there.
     */
    @Override
    public int hashCode() {
        return flagBits;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        return this.flagBits == ((StructureFlagSet)obj).flagBits;
    }
}
