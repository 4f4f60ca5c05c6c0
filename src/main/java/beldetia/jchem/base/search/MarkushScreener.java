package beldetia.jchem.base.search;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.CloseableExIterators;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Screener that checks whether a query may match Markush targets, using fingerprints
 * and Markush descriptors of the index entries.
 */
public class MarkushScreener extends ScreenerBase<byte[][]> {
    //~ Static fields/initializers -------------------------------------------------------------------------------------
    private final static Logger logger = Logger.getLogger(MarkushScreener.class.getName());

    //~ Instance fields ------------------------------------------------------------------------------------------------
    private MarkushDescriptorParameters[] markushDescriptorParameters;

    //~ Constructors ---------------------------------------------------------------------------------------------------
    /**
     * Creates a new Markush screener.
     * @param collectionType the type of the screened collection
     * @param collectionName the name of the screened collection
     * @param initialCapacity the initial capacity
     * @param markushDescriptorParameters the parameters of the Markush descriptors
     */
    public MarkushScreener(StructureCollectionType collectionType, String collectionName, int initialCapacity,
        MarkushDescriptorParameters[] markushDescriptorParameters) {

        super(collectionType, collectionName, initialCapacity);
        this.markushDescriptorParameters = markushDescriptorParameters;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------
    @Override
    protected final void putScreenedToQueue0(
        Molecule            query,
        JChemSearchOptions  searchOptions,
        ScreenedQueueHandler screenedQueueHandler,
        CloseableExIterator<SearchContext, PersistenceException> contexts,
        ScreenComparator<? super FullScreenDataDescriptor> formulaScreeningComparator)
        throws DatabaseSearchException, InterruptedException, PersistenceException {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + getName() + " start screening Markush structures");
        }

        // Markush screening runs only when enabled and the search type is not 3; otherwise every
        // candidate is queued unscreened, so disabling it widens results but never drops a hit.
        if (searchOptions.isMarkushScreeningEnabled() && searchOptions.getSearchType() != SearchConstants.SIMILARITY) {
            // The contexts iterator is drained into a list here because the screening method may
            // need to walk it again to accept everything after a descriptor failure.
            int count = putMarkushScreenedToQueue(query, searchOptions, screenedQueueHandler,
                    CloseableExIterators.toList(contexts), formulaScreeningComparator);

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Cache " + getName() + " finished screening Markush structures");
                logger.finer("Cache " + getName() + " " + count + " structures passed the screening process");
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Markush screening disabled");
            }

            // put index entries to the queue without screening
            acceptAllScreenCandidates(screenedQueueHandler, contexts);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SearchContext> getIntersectionScreenedContexts(JChemSearchOptions searchOptions,
            List<SearchContext> candidates,
            ScreenComparator<? super FullScreenDataDescriptor> comparator) {

        // No intersection narrowing is done for Markush targets; the candidate list is returned as
        // given, so callers get the same list instance back.
        return candidates;
    }

    /**
     * Puts the Markush screened targets to queue according to the search options
     *
     * @param query the current query
     * @param searchOptions the current Jchem search options to screen with
     * @param screenedQueueHandler the queue to fill Markush screened index entries
     * @param contexts the entries to screen for Markush
     * @param comparator the comparator to use for fingerprint screening
     * @return the number of screened entries
     * @throws beldetia.jchem.db.DatabaseSearchException if the query descriptor cannot be generated
     * @throws java.lang.InterruptedException if waiting for queue operations is interrupted
     * @throws beldetia.jchem.base.storage.PersistenceException if underlying database error occurs
     */
    protected int putMarkushScreenedToQueue(Molecule query,
            JChemSearchOptions  searchOptions, ScreenedQueueHandler screenedQueueHandler,
            List<SearchContext> contexts,
            ScreenComparator<? super FullScreenDataDescriptor> comparator)
            throws DatabaseSearchException, InterruptedException, PersistenceException {

        // One query descriptor and one reusable target descriptor are built per parameter set; the
        // arrays have matching length.
        int length = getMarkushDescriptorParameters().length;

        MarkushDescriptor[] queryDescs = new MarkushDescriptor[length];
        MarkushDescriptor[] targetDescs = new MarkushDescriptor[length];

        // Only the first descriptor is used when checking targets below
        assert length < 2;

        // With an empty parameter array this loop does nothing, and the target check below would
        // then index element 0 of an empty array if atom statistics are used.
        for (int i = 0; i < length; i++) {
            try {
                queryDescs[i] = createMarkushDescriptor(i);
                // Screen options are derived from the search options on every iteration, so each
                // descriptor sees the same settings.
                MarkushScreenOptions markushScreenOptions = new DefaultMarkushScreenOptions(searchOptions);
                queryDescs[i].generateQueryDescriptor(query, markushScreenOptions);

                // The target descriptor is created once and refilled per entry through fromData,
                // so it is reused rather than allocated per target.
                targetDescs[i] = createMarkushDescriptor(i);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Error in first phase of Markush screening: " + e.getMessage());
                }

                // On any failure while building descriptors, every candidate is still queued
                // before the exception is thrown, so the search sees all targets instead of losing
                // them.
                acceptAllScreenCandidates(screenedQueueHandler, CloseableExIterators.asIterator(contexts));

                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Markush screening finished");
                }

                throw new DatabaseSearchException(e);
            }
        }

        boolean useFingerprints = isFingerprintUsedForMarkushScreening(searchOptions);
        boolean useAtomstat = isAtomstatUsedForMarkushScreening(searchOptions);

        try {
            Iterator<SearchContext> iterator = contexts.iterator();

            // The loop stops early once the queue handler is no longer active, so the returned
            // count may cover only part of the list.
            while (screenedQueueHandler.isActive() && iterator.hasNext()) {
                SearchContext ctx = iterator.next();
                MolIndexEntry indexEntry = ctx.getTargetIndexEntry();

                // An entry is accepted unless a check that is switched on rejects it; with both
                // checks off every entry passes.
                boolean actAccepted = true;

                if (useFingerprints) {
                    actAccepted = comparator.check(indexEntry);
                }

                if (actAccepted && useAtomstat) {
                    byte[] markushDescriptor = indexEntry.getMdData();
                    // Entries without Markush descriptor data skip the descriptor check and stay
                    // accepted, so missing data never filters a target out.
                    if (actAccepted && markushDescriptor != null) {
                        targetDescs[0].fromData(markushDescriptor);
                        actAccepted = queryDescs[0].acceptTarget(targetDescs[0]);
                    }
                }

                if (actAccepted) {
                    screenedQueueHandler.put(ctx);
                }
            }

            // The count comes from the queue handler, not from this loop, so it reflects
            // everything the handler has counted as screened.
            return screenedQueueHandler.getScreenedCount();
        } finally {
            // The queue is closed on every exit path, including exceptions, so consumers waiting
            // on it are released.
            screenedQueueHandler.close();
        }
    }

    /**
     * Index must be within the parameter array; each call returns a new descriptor.
     */
    protected MarkushDescriptor createMarkushDescriptor(int index) {
        return new MarkushDescriptor(markushDescriptorParameters[index]);
    }

    protected MarkushDescriptorParameters[] getMarkushDescriptorParameters() {
        return markushDescriptorParameters;
    }

}
