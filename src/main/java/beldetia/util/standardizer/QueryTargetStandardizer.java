package beldetia.util.standardizer;

import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchUtil;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.MapReactionAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;

/**
 * <b>QueryTargetStandardizer</b> provides an easy way to perform query vs. target standardization in case of various search types. 
 */
public class QueryTargetStandardizer {

    /**
     * Chooses target or query handling for both the queries and the targets according to the
     * search type and the table type.
     */
    private final StructureCollectionType /* nullable */ tableType;
    private final int searchType;
    private final Standardizer /* nullable */ targetStandardizer;
    private final Standardizer /* nullable */ queryStandardizer;
    
    /**
     * Defaults: the default table type, search type 2, and no standardizers, which means plain
     * aromatization.
     */
    public static class Builder {
        private StructureCollectionType /* nullable */ tableType = StructureCollectionType.getDefault();
        private int searchType = SearchConstants.SUBSTRUCTURE;
        private Standardizer targetStandardizer = null;
        private Standardizer queryStandardizer = null;
        
        public Builder() {
        }
        
        public Builder tableType(final StructureCollectionType tableType) {
            this.tableType = tableType;
            return this;
        }

        public Builder searchType(final int searchType) {
            this.searchType = searchType;
            return this;
        }

        public Builder targetStandardizer(final Standardizer targetStandardizer) {
            this.targetStandardizer = targetStandardizer;
            return this;
        }

        public Builder queryStandardizer(final Standardizer queryStandardizer) {
            this.queryStandardizer = queryStandardizer;
            return this;
        }
        
        /**
         * If no query standardizer was set, one is derived from the target standardizer.
         */
        public QueryTargetStandardizer create() {
            return new QueryTargetStandardizer(tableType, searchType, targetStandardizer, queryStandardizer);
        }
        
    }
    
    /**
     * Construct an {@link QueryTargetStandardizer} object for the given table type.
     * 
     * @param tableType database type, can be {@code null}
     * @param searchType the search type
     * @param targetStandardizer standardizer for the structures in the column of the given table
     * @param queryStandardizer standardizer for the query structures, can be {@code null}, in
     *            this case a modified version of {@code targetStandardizer} will be used
     */
    private QueryTargetStandardizer(final StructureCollectionType /* @ nullable */tableType, int searchType,
        final Standardizer /* @ nullable */targetStandardizer,
        final Standardizer /* @ nullable */ queryStandardizer) {
        this.tableType = tableType;
        this.searchType = searchType;
        if (queryStandardizer == null) {
            // Without either standardizer the query side also stays null and falls back to
            // aromatization.
            this.queryStandardizer = targetStandardizer != null ? StandardizerUtil.createQueryStandardizer(targetStandardizer) : null;
        } else {
            this.queryStandardizer = queryStandardizer;
        }
        this.targetStandardizer = targetStandardizer;
    }

    /**
     * Copies the standardizers so the new instance shares no standardizer state with other.
     */
    public QueryTargetStandardizer(final QueryTargetStandardizer other) {
        tableType = other.tableType;
        searchType = other.searchType;
        targetStandardizer = other.targetStandardizer != null ? new Standardizer(other.targetStandardizer) : null;
        queryStandardizer = other.queryStandardizer != null ? new Standardizer(other.queryStandardizer) : null;
    }
    
    /**
     * @return Standardizer instance which will be used for queries.
     */
    public Standardizer getQueryStandardizer() {
        // Returns a copy; changes to it do not affect this object.
        return (queryStandardizer != null ? new Standardizer(queryStandardizer) : null);
    }
    
    /**
     * @return Standardizer instance which will be used for targets.
     */
    public Standardizer getTargetStandardizer() {
        return (targetStandardizer != null ? new Standardizer(targetStandardizer) : null);
    }
    
    /**
     *  @return AromatizationMethod of the target standardizer used at construction.
     */
    public AromatizationMethod getAromatizationMethod() {
        // The target standardizer may be null here.
        return StandardizerUtil.getAromatizationMethod(targetStandardizer);
    }
    
    /**
     * Standardize the given query molecule.
     * 
     * @param query the query molecule to standardize
     */
    public void standardizeQuery(final Molecule query) {
        // For search types 5 and 6 queries are standardized like targets, including Markush
        // detection.
        if (queryAsTarget()) {
            standardizeAsTarget(query, isMarkushQuery(query));
        } else {
            standardizeAsQuery(query);
        }
    }
    
    /**
     * Standardize the given target molecule.
     * 
     * @param target the target molecule to standardize
     */
    public void standardizeTarget(final Molecule target) {
        // In a query-structure table the stored targets are themselves queries, so they get the
        // query standardizer.
        if (targetAsQuery()) {
            standardizeAsQuery(target);
        } else {
            standardizeAsTarget(target, isMarkushTarget(target));
        }
    }

    private boolean queryAsTarget() {
        return searchType == SearchConstants.DUPLICATE || searchType == SearchConstants.SUPERSTRUCTURE;
    }
    
    private boolean targetAsQuery() {
        return tableType == StructureCollectionType.QUERY_STRUCTURES;
    }

    private void standardizeAsQuery(final Molecule mol) {
        standardizeOrAromatize(mol, queryStandardizer);
    }
    
    private void standardizeAsTarget(final Molecule mol, final boolean markush) {
        if (markush) {
            markushAromatize(mol);
        } else {
            // Reactions are mapped before standardizing unless the standardizer maps them itself,
            // so a mapping is present either way.
            if ((mol instanceof RxnMolecule) && !hasAutomapperAction(targetStandardizer)) {
                SearchUtil.calculateReactionMapping(mol);
            }
            standardizeOrAromatize(mol, targetStandardizer);
        }
    }

    /**
     * Returns true if any configured action is a MapReactionAction; null means there is none.
     */
    private boolean hasAutomapperAction(final Standardizer standardizer) {
        if (standardizer == null) {
            return false;
        }
        final StandardizerConfiguration configuration = standardizer.getConfiguration();
        for (final StandardizerAction action : configuration.getActions()) {
            if (action instanceof MapReactionAction) {
                return true;
            }
        }
        return false;
    }
    
    private static void standardizeOrAromatize(final Molecule mol, 
            final Standardizer standardizer) {
        if (standardizer != null) {
            standardizer.standardize(mol);
        } else {
            aromatize(mol);
        }
    }
    
    /**
     * Empty molecules are never treated as Markush.
     */
    private static boolean isMarkushQuery(final Molecule query) {
        return query.getAtomCount() > 0 && Supergraph.isMarkushMolecule(query);
    }
    
    private boolean isMarkushTarget(final Molecule target) {
        // Every structure in a Markush library table is treated as Markush, even an empty one.
        return tableType == StructureCollectionType.MARKUSH_LIBRARIES || 
                (target.getAtomCount() > 0 && Supergraph.isMarkushMolecule(target));
    }
    
    
    private static void aromatize(final Molecule mol) {
        mol.aromatize(2);
    }
    
    /**
     * Markush targets skip the standardizer entirely and only get Markush aromatization.
     */
    private static void markushAromatize(final Molecule mol) {
        // clear R-logic before the Markush aromatization
        new RLogicCleanerAction(null).standardize1(mol);
        new MarkushAromata().aromatize(mol);
    }
    
}
