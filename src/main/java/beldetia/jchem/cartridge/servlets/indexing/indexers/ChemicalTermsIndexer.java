/*
 * Fills the chemical-terms columns of an index table row by evaluating one compiled expression per
 * column against each incoming structure. The constructor reads the table's metadata once, builds
 * a standardizer and compiles the expressions in column order. After that, index parses a
 * structure, standardizes it, evaluates every expression through one shared MolContext and passes
 * the values to a column updater keyed by cd_id. Parse failures and failures of single expressions
 * are reported to the error handler and replaced by the value the expression gives for an empty
 * molecule, so a row is still written. The context, rowid and structure are instance fields reused
 * on every call, so concurrent calls on one instance would mix their values.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.chemterms.ChemTermSupport;
import beldetia.jchem.cartridge.servlets.chemterms.config.EvaluatorConfiguration;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.CTColumnsUpdater;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Chemical terms indexer
 */
public class ChemicalTermsIndexer implements StructureIndexer {

    private static final Logger logger = Logger.getLogger(ChemicalTermsIndexer.class.getName());

    protected IndexingInfo ii;
    private IndexingErrorHandler indexingErrorHandler;
    private String rowid;
    private InputData structure;
    private ConnectionHandler connectionHandler;
    private int colCount = 0;
    private QueryTargetStandardizer qtStandardizer;
    /**
     * Column names in the order shared by expressions, evaluators, the value array and the
     * updater; position x in each of them refers to the same column.
     */
    private List<String> ctColumns = null;
    private String[] expressions = null;
    /**
     * Single context reused for every evaluation; setMolecule replaces its molecule before each
     * pass over the expressions.
     */
    private MolContext molContext = new MolContext();
    private ChemJEP[] evaluators;
    private CTColumnsUpdater updater;

    public ChemicalTermsIndexer(
            final ConnectionHandler ch,
            final IndexingInfo ii,
            final List<String> ctColNamesToAdd,
            final IndexingErrorHandler indexingErrorHandler)
            throws Exception {
        this.connectionHandler = ch;
        this.ii = ii;
        this.ctColumns = ctColNamesToAdd;
        this.indexingErrorHandler = indexingErrorHandler;
        init();
    }

    /**
     * Runs from the constructor and sizes both arrays to the column list; a column with no
     * chemical-terms expression in the metadata raises IllegalArgumentException, so construction
     * fails instead of producing rows with gaps.
     */
    private void init() throws Exception {
        StructureCollectionMetaData metaData = PersistenceObjectFactory.createStructureCollectionMetaData(
                connectionHandler, true, ii.getIndexTableQName());
        // Target standardization built from the collection type and the stored standardizer
        // config; it is applied to each molecule before evaluation.
        qtStandardizer = new QueryTargetStandardizer.Builder().tableType(metaData.getCollectionType()).targetStandardizer(UpdateHandlerMetaData.createStandardizer(metaData.getStandardizerConfig())).create();
        colCount = ctColumns.size();
        expressions = new String[colCount];
        evaluators = new ChemJEP[colCount];

        for (int x = 0; x < colCount; x++) {
            expressions[x] = metaData.getChemTermForColumn(ctColumns.get(x));
            if (expressions[x] == null) {
                throw new IllegalArgumentException("No chemical terms configured for " + ctColumns.get(x));
            }
            // A fresh Evaluator with the default configuration is made for each column, and its
            // compiled ChemJEP is bound to MolContext.
            final Evaluator evaluator = new Evaluator();
            final EvaluatorConfiguration evalConfig = ChemTermSupport.getDefaultEvaluatorConfiguration();
            evalConfig.configure(evaluator);

            evaluators[x] = evaluator.compile(expressions[x], MolContext.class);
        }
        // The updater receives the columns in the same order, so values[x] lands in ctColumns[x].
        updater = new CTColumnsUpdater(connectionHandler, ii.getIndexTableQName(), ctColumns.toArray(new String[0]));
    }

    @Override
    public void index(final String rowid, final InputData structure, final int cdId) throws Exception {
        // Kept so computeCtValues can report the current rowid and structure when a single
        // expression fails.
        this.rowid = rowid;
        this.structure = structure;
        Object[] values = null;
        try {
            values = computeCtValues(structure);
        } catch (Exception e) {
            // If parsing, standardizing or a fallback evaluation throws, the error is reported and
            // everything is recomputed from an empty Molecule; if that also throws, the exception
            // propagates and no update happens.
            indexingErrorHandler.handleError(rowid, structure, e);
            values = computeCtValues(new Molecule());
        }
        // Writes the computed values to the row identified by cdId.
        updater.updateRow(cdId, values);
    }

    private Object[] computeCtValues(final InputData structure) throws Exception {
        final Molecule mol = new MolHandler(structure.getAsByteArray()).getMolecule();
        return computeCtValues(mol);
    }

    private Object[] computeCtValues(final Molecule mol) throws Exception {
        // Standardization changes the molecule in place before it is put into the shared context.
        qtStandardizer.standardizeTarget(mol);
        molContext.setMolecule(mol);
        final Object[] values = new Object[colCount];
        for (int x = 0; x < colCount; x++) {
            final String expression = expressions[x];
            final ChemJEP chemJep = evaluators[x];
            try {
                // Each raw result goes through UpdateHandler.checkChemTermColValue before it is
                // stored.
                values[x] = UpdateHandler.checkChemTermColValue(chemJep.evaluate(molContext));
            } catch (Exception e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("chemJep=" + chemJep + ", expression=" + expression + ", mol=" + mol);
                }
                indexingErrorHandler.handleError(rowid, structure, e);
                // The fallback evaluates the same expression on a new context holding an empty
                // molecule and leaves the shared context alone; with three columns where only the
                // second fails, values holds real results at 0 and 2 and the empty-molecule result
                // at 1.
                values[x] = UpdateHandler.checkChemTermColValue(chemJep.evaluate(new MolContext(new Molecule())));
            }
        }
        return values;
    }

    @Override
    public void close() throws SQLException {
    }
}
