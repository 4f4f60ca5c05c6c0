package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * The R-group decompositions of a list of targets (the hits of a search) by a scaffold query.
 */
public class RgDecompResults {

    private final Molecule query;
    private final Molecule[] targets;
    private final JChemSearchOptions options;
    private final int attachmentType;
    private final int[] ids;
    private Decomposition[] decompositions;
    private Molecule rgroupedQuery;

    /**
     * @param query the scaffold with R-atoms
     * @param targets the targets to decompose
     * @param options the search options of the decomposition
     * @param attachmentType the attachment marking of the ligands
     * @param ids the identifiers of the targets (e.g. database ids), may be null
     */
    public RgDecompResults(Molecule query, Molecule[] targets, JChemSearchOptions options, int attachmentType, int[] ids) {
        this.query = query;
        this.targets = targets;
        this.options = options;
        this.attachmentType = attachmentType;
        // The ids are only kept for the caller; run does not use them.
        this.ids = ids;
    }

    /** Decomposes every target. */
    public void run() throws SearchException {
        // One decomposer serves all targets, so the query is numbered once and shared by every
        // result.
        RGroupDecomposition rgd = new RGroupDecomposition();
        // Without options the decomposer keeps its default substructure search.
        if (options != null) {
            rgd.setSearchOptions(options);
        }
        rgd.setAttachmentType(attachmentType);
        rgd.setQuery(query);
        rgroupedQuery = rgd.getRGroupedQuery();
        // Entries stay null where the scaffold does not fit; the getters return null until run has
        // been called.
        decompositions = new Decomposition[targets.length];
        for (int i = 0; i < targets.length; i++) {
            rgd.setTarget(targets[i]);
            decompositions[i] = rgd.findDecomposition();
        }
    }

    /** The query with numbered R-atoms. */
    public Molecule getRGroupedQuery() {
        return rgroupedQuery;
    }

    /** The decomposition of each target, null where the scaffold does not fit. */
    public Decomposition[] getDecompositions() {
        return decompositions;
    }

    public Molecule[] getTargets() {
        return targets;
    }

    public int[] getIds() {
        return ids;
    }
}
