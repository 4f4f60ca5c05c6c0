package beldetia.jchem.base.storage;

public enum StructureFlag {
    /**
     * 0x01 It is a Markush structure
     */
    MARKUSH('m'),  
    
    /**
     * 0x02 No RingInfo was stored in fingerprint. This bit should be set if it is 
     * detected that there is not enough memory to compute the RingInfo. 
     * It is possible in case of structures with extreme complex rings.
     */
    NO_RING_INFO_IN_FP('r'),  
    
    /**
     * 0x04
     * If the flag is set the chiral fields (chiralParity and chiralCase) were not set.
     */
    CHIRAL('c'),

    /**
     * 0x08
     * If the flag is set, not all atoms have (valid) atom-atom mapping in a reaction.
     */
    REACTION_MAPPING_INCOMPLETE('i'),

    /**
     * 0x10
     * If the flag is set, the cdSmart column contains CXSmarts data (separated with ' |' sequence).
     */
    CD_SMILES_CONTAINS_CXSMARTS('s'),

    /**
     * 0x20
     * If the flag is set, the fp column contains data in daylight compatible format
     * (does not matter whether the cdSmiles/cdSmarts contains daylight or jchem format).
     */
    DAYLIGHT_MODE('D')
    ;
    
    /**
     * One-character code used in the stored flag string; each constant needs a distinct code or
     * fromChar returns the first match.
     */
    private final char code;

    private StructureFlag(char code) {
        this.code = code;
    }

    /**
     * Converts one-character code to the relevant StructureFlag instance.
     */
    public static StructureFlag fromChar(char c) {
        // Linear scan over six constants; the match is case-sensitive, so 'd' is rejected while
        // 'D' is accepted.
        for (StructureFlag flag : StructureFlag.values()) {
            if (c == flag.code) {
                return flag;
            }
        }
        throw new IllegalArgumentException("Flag is not supported in database: " + c);
    }

    public char toChar() {
        return code;
    }
    

    /**
     * The following is needed in order to be able to use bit fields for in memory handling of flags.
     * @return The bit that is the representation of the flag inside the int storing all flags
     */
    int bitMask() {
        // The bit is taken from declaration order, not from the char code, so ints already stored
        // by toInt() stay valid only while constants are only appended at the end; reordering or
        // inserting changes every mask. Example: CHIRAL is third, so its mask is 1 << 2 = 4.
        return 1 << this.ordinal(); 
    }
}
