package beldetia.struc;

/**
 * S-group types. Each constant carries the integer type code used by {@link Sgroup#getType()}
 * and, for the copolymer variants, the subtype code of {@link Sgroup#getSubType()}.
 */
public enum SgroupType {
    /**
     * getType(String) returns the first match in declaration order across all three name sets. A
     * new constant therefore needs a constant name, molfile name and short name that differ from
     * every other one, ignoring case.
     */
    SUPERATOM(Sgroup.ST_SUPERATOM, "SUP", "sup"),
    MULTIPLE(Sgroup.ST_MULTIPLE, "MUL", "mul"),
    SRU(Sgroup.ST_SRU, "SRU", "n"),
    MONOMER(Sgroup.ST_MONOMER, "MON", "mon"),
    MER(Sgroup.ST_MER, "MER", "mer"),
    COPOLYMER(Sgroup.ST_COPOLYMER, "COP", "co"),
    COPOLYMER_ALT(Sgroup.ST_COPOLYMER, Sgroup.SST_ALTERNATING, "ALT", "alt"),
    COPOLYMER_RAN(Sgroup.ST_COPOLYMER, Sgroup.SST_RANDOM, "RAN", "ran"),
    COPOLYMER_BLK(Sgroup.ST_COPOLYMER, Sgroup.SST_BLOCK, "BLK", "blk"),
    CROSSLINK(Sgroup.ST_CROSSLINK, "CRO", "xl"),
    MODIFICATION(Sgroup.ST_MODIFICATION, "MOD", "mod"),
    MIXTURE(Sgroup.ST_MIXTURE, "MIX", "mix"),
    FORMULATION(Sgroup.ST_FORMULATION, "FOR", "f"),
    DATA(Sgroup.ST_DATA, "DAT", "dat"),
    ANY(Sgroup.ST_ANY, "ANY", "any"),
    GENERIC(Sgroup.ST_GENERIC, "GEN", "gen"),
    COMPONENT(Sgroup.ST_COMPONENT, "COM", "c"),
    MULTICENTER(Sgroup.ST_MULTICENTER, "MCV", "mcv"),
    GRAFT(Sgroup.ST_GRAFT, "GRA", "grf"),
    AMINOACID(Sgroup.ST_AMINOACID, "AAS", "aa");

    private final int type;
    private final int subType;
    private final String molfileName;
    private final String shortName;

    /**
     * Subtype 0 marks the plain constant of a type code, which is the one getType(int, int) falls
     * back to.
     */
    SgroupType(int type, String molfileName, String shortName) {
        this(type, 0, molfileName, shortName);
    }

    SgroupType(int type, int subType, String molfileName, String shortName) {
        this.type = type;
        this.subType = subType;
        this.molfileName = molfileName;
        this.shortName = shortName;
    }

    /** The integer type code ({@code Sgroup.ST_*}). */
    public int getIntType() {
        return type;
    }

    /** The copolymer subtype code ({@code Sgroup.SST_*}), 0 for the other types. */
    public int getSubType() {
        return subType;
    }

    /** The three letter name of the type as written in MDL files, e.g. "SUP". */
    public String getMolfileName() {
        return molfileName;
    }

    /** The short name of the type as written in CXSMILES, e.g. "n". */
    public String getShortName() {
        return shortName;
    }

    /**
     * Finds a type by name. The constant name ("SUPERATOM"), the MDL name ("SUP") and the short
     * CXSMILES name ("n", "co", "xl", ...) are accepted, case-insensitively.
     * @throws IllegalArgumentException if no type has that name
     */
    public static SgroupType getType(String name) {
        // A null name matches nothing, since equalsIgnoreCase(null) is false, so it ends in the
        // exception.
        for (SgroupType t : values()) {
            if (t.name().equalsIgnoreCase(name) || t.molfileName.equalsIgnoreCase(name)
                    || t.shortName.equalsIgnoreCase(name)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown S-group type: " + name);
    }

    /**
     * Returns the type for an integer type code and subtype.
     * @throws IllegalArgumentException for an unknown type code
     */
    public static SgroupType getType(int type, int subType) {
        // An exact type and subtype match wins at once; otherwise the constant of that code with
        // subtype 0 is returned. For example, (ST_COPOLYMER, SST_RANDOM) gives COPOLYMER_RAN, and
        // ST_COPOLYMER with an unlisted subtype gives COPOLYMER.
        SgroupType found = null;
        for (SgroupType t : values()) {
            if (t.type == type) {
                if (t.subType == subType) {
                    return t;
                }
                // If several constants of one code had subtype 0, the last one declared would win.
                if (t.subType == 0) {
                    found = t;
                }
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("Unknown S-group type code: " + type);
        }
        return found;
    }
}
