package beldetia.sss.search.matcher.regionalized;

/**
 * The electrons one bond of a kind holds (two per bond order, three for an aromatic bond), as a
 * range for query bond types that allow several orders, and the bonds it takes.
 */
public enum ExpansionConstraint {
    SINGLE(2, 2),
    DOUBLE(4, 4),
    TRIPLE(6, 6),
    AROMATIC(3, 3),
    COORDINATE(2, 2),
    SINGLE_OR_DOUBLE(2, 4),
    SINGLE_OR_AROMATIC(2, 3),
    DOUBLE_OR_AROMATIC(3, 4),
    /**
     * Single up to triple.
     */
    ANY(2, 6),
    /** A bond of a tautomer region: single or double. */
    TAUTOMER_REGION(2, 4),
    /** The unmatched remainder: no constraint. */
    UNMATCHED(0, 6);

    private final int minElectrons;
    private final int maxElectrons;

    ExpansionConstraint(int minElectrons, int maxElectrons) {
        this.minElectrons = minElectrons;
        this.maxElectrons = maxElectrons;
    }

    public int minElectrons() {
        return minElectrons;
    }

    public int maxElectrons() {
        return maxElectrons;
    }

    /** Every matched bond takes one bond of each region. */
    public int neededBonds() {
        // Always 1, whatever the constraint.
        return 1;
    }

    /**
     * The looser of two constraints: the one allowing the wider electron range (the first one on
     * a tie).
     */
    public static ExpansionConstraint min(ExpansionConstraint a, ExpansionConstraint b) {
        // The range widths are compared. SINGLE_OR_DOUBLE (width 2) beats AROMATIC (width 0), and
        // ties keep a, so min(SINGLE, DOUBLE) is SINGLE.
        return (b.maxElectrons - b.minElectrons) > (a.maxElectrons - a.minElectrons) ? b : a;
    }
}
