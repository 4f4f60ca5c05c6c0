package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerCreator;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates {@link ScreenComparator} instances for screening target descriptors.
 * When a tautomer fragment-wise hash is given, a {@link ScreenFFTautomerHashCodeComparator} is used.
 */
public class ScreenComparatorFactory {

    private static final Logger LOG = Logger.getLogger(ScreenComparatorFactory.class.getName());

    /**
     * The fingerprints are always compared. If a molecule descriptor is given and the search options
     * are supported, a screen handler based comparison is added as well.
     *
     * @param fp the fingerprints of the query; index 0 is the fingerprint without rings, index 1 the fingerprint
     * @param moldescr the molecule descriptor of the query, may be <code>null</code>
     * @param additionalScreenOptions search options used to create the screen options
     * @return the fingerprint comparator, or a composite comparator if the screen handler is available
     */
    public static ScreenComparator<? super FullScreenDataDescriptor> fromFingerprintsOnly(final int[][] fp, final byte[] moldescr, final SearchOptions additionalScreenOptions) {
        // Starts as skipped so that a null descriptor, or any failure while building the options
        // or the handler, yields the plain fingerprint comparator.
        boolean skip = true;
        ScreenHandlerBytes handler = null;
        ScreenOptions options = null;
        if (moldescr != null) {
            try {
                options = new DefaultScreenOptions(additionalScreenOptions);
                // Cleared before the handler is built, so a failure in the handler constructor
                // still reaches the catch and sets it back.
                skip = false;
                handler = ScreenHandlerCreator.constructScreenHandler().getBytesHandler();
            } catch (final Exception e) {
                // Any exception here is taken to mean the options are not supported; it is logged
                // only at FINER and screening goes on with fingerprints alone.
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "Unsupported search options: " + additionalScreenOptions);
                }
                skip = true;
            }
        }
        // Index 1 is passed as the full fingerprint and index 0 as the ring-free one;
        // superstructure and full-search flags are both false here.
        ScreenComparator<FingerprintWithRingInfoDescriptor> compFingerprint = new ScreenFingerprintComparator(fp[1], fp[0], false, false);
        if (!skip) {
            // The handler comparator is added before the fingerprint comparator, so it is checked
            // first.
            CompositeScreenComparator<FullScreenDataDescriptor> composite = new CompositeScreenComparator<>();
            composite.add(new ScreenHandlerComparator(moldescr, handler, options));
            composite.add(compFingerprint);
            return composite;
        }
        return compFingerprint;
    }

    /**
     * Returns a ScreenComparator instance based on the screening parameters of the query.
     * If a tautomer fragment-wise hash is given, it is used instead of the fingerprints.
     *
     * @param metaData the metadata of the target collection
     * @param searchOptions the search options
     * @param tautomerFragmentWiseHash the tautomer fragment-wise hash of the query, may be <code>null</code>
     * @param queryFP the fingerprint of the query
     * @param queryFPNoRings the fingerprint of the query without rings
     * @param forFullSearch for full search
     * @return the comparator to use for screening
     * @throws PersistenceException if anything goes wrong
     */
    public static ScreenComparator<? super FullScreenDataDescriptor> fromScreenParameters(
            final TargetCollectionMetaData metaData,
            final JChemSearchOptions searchOptions,
            final int[] tautomerFragmentWiseHash,
            final int[] queryFP,
            final int[] queryFPNoRings,
            final boolean forFullSearch) throws PersistenceException {
        int searchType = searchOptions.getSearchType();
        // A non-null tautomer hash takes precedence: fingerprints, search type and collection type
        // are then ignored.
        if (tautomerFragmentWiseHash != null) {
            return new ScreenFFTautomerHashCodeComparator(tautomerFragmentWiseHash);
        } else {
            // search type 6: superstructure search
            final boolean isSuper = searchType == SearchConstants.SUPERSTRUCTURE;
            final ScreenComparator<? super FullScreenDataDescriptor> comp;
            if (!metaData.getCollectionType().isReaction()) {
                comp = new ScreenFingerprintComparator(queryFP, queryFPNoRings, isSuper, forFullSearch);
            } else {
                final int cfpColumnCount = metaData.getNumberOfChemicalHashedFPColumns();
                // The total counts both column kinds, with chemical hashed columns first; for
                // example 2 hashed and 3 structural give 5 total and 2 hashed.
                final int fpColumnCount = cfpColumnCount + metaData.getNumberOfStructuralFPColumns();
                comp = new ScreenReactionFingerprintComparator(queryFP, queryFPNoRings, isSuper, forFullSearch, fpColumnCount, cfpColumnCount);
            }
            return comp;
        }
    }
}
