package beldetia.sss.search;

import java.io.Serializable;

/**
 * A condition on the number of hits of a query in a target: either a relation to a number
 * ("&lt;", "&lt;=", "=", "&gt;=", "&gt;", "!=") or a range with inclusive or exclusive ends.
 * Its text form (used in option strings) is "relation_count" or "low_inclusive_high_inclusive".
 */
public class MatchCountOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Mode of a range condition. */
    public static final int MODE_RANGE = 0;
    /** Mode of a relation condition. */
    public static final int MODE_RELATION = 1;

    private final int mode;
    private final String relation;
    private final int hitLimit;
    private final int lowLimit;
    private final boolean lowInclusive;
    private final int highLimit;
    private final boolean highInclusive;

    /** A relation condition, e.g. ("&gt;=", 2): at least two hits. */
    public MatchCountOptions(String relation, int hitLimit) {
        this.mode = MODE_RELATION;
        this.relation = relation;
        this.hitLimit = hitLimit;
        // Range fields stay zero; accepts never reads them in relation mode.
        this.lowLimit = 0;
        this.lowInclusive = false;
        this.highLimit = 0;
        this.highInclusive = false;
    }

    /**
     * A range condition; the range 0..0 with both ends exclusive stands for no condition (its
     * relation is null).
     */
    public MatchCountOptions(int lowLimit, boolean lowInclusive, int highLimit, boolean highInclusive) {
        this.mode = MODE_RANGE;
        // Only 0..0 with both ends exclusive means no condition; 0..0 with an inclusive end is a
        // real range.
        boolean none = lowLimit == 0 && highLimit == 0 && !lowInclusive && !highInclusive;
        this.relation = none ? null : "range";
        this.hitLimit = 0;
        this.lowLimit = lowLimit;
        this.lowInclusive = lowInclusive;
        this.highLimit = highLimit;
        this.highInclusive = highInclusive;
    }

    public int getMode() {
        return mode;
    }

    /** The relation, "range" for range conditions, null for no condition. */
    public String getMatchCountRelation() {
        return relation;
    }

    public int getMatchCounthitLimit() {
        return hitLimit;
    }

    public int getMatchCountLowLimit() {
        return lowLimit;
    }

    public boolean isMatchCountLowLimitInclusive() {
        return lowInclusive;
    }

    public int getMatchCountHighLimit() {
        return highLimit;
    }

    public boolean isMatchCountHighLimitInclusive() {
        return highInclusive;
    }

    /** Returns true if the number of hits satisfies the condition. */
    public boolean accepts(int count) {
        if (relation == null) {
            // No condition accepts any count of at least one hit.
            return count > 0;
        }
        if (mode == MODE_RANGE) {
            // For example (2, true, 5, false) accepts 2, 3 and 4 and rejects 5.
            boolean low = lowInclusive ? count >= lowLimit : count > lowLimit;
            boolean high = highInclusive ? count <= highLimit : count < highLimit;
            return low && high;
        }
        switch (relation) {
            case "<":
                return count < hitLimit;
            case "<=":
                return count <= hitLimit;
            case ">":
                return count > hitLimit;
            case ">=":
                return count >= hitLimit;
            case "!=":
            case "<>":
                return count != hitLimit;
            // Any other relation text, "=" included, tests for equality.
            default:
                return count == hitLimit;
        }
    }

    @Override
    public String toString() {
        // For example (">=", 2) gives ">=_2" and (2, true, 5, false) gives "2_true_5_false".
        return mode == MODE_RELATION ? relation + "_" + hitLimit
                : lowLimit + "_" + lowInclusive + "_" + highLimit + "_" + highInclusive;
    }
}
