/*
 * Runs one query against one target over RMI: search answers whether any query molecule matches,
 * and matchCount sums the match counts of all query molecules. Each call builds an options adapter
 * from the search type and option string, expands the query input into a list of molecules and
 * parses the target into a ChemicalStructure. For each query, search first screens with
 * fingerprint descriptors and then runs a full search. match builds a fresh library MolSearch with
 * a pooled standardizer and returns the standardizer to the pool afterwards. The static Markush
 * handler cache and probe are shared by every instance.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.adapters.MolSearchOptionsAdapter;
import beldetia.jchem.cartridge.servlets.search.QueryWithSource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.MolSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MolSearchParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ScreenParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchStandardizationParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.TautomerSearchParams;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.interop.InteropMiscellanious;
import beldetia.jchem.interop.Pools;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.search.DataSgroupComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.StandardizerUtil;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.model.SuperGraphWrapper;
import com.google.common.collect.Lists;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MolSearchImpl is the RMI version of the cartridge search.
 */
public class MolSearchImpl implements MolSearch {

    private static final Logger logger = Logger.getLogger(MolSearchImpl.class.getName());
    /**
     * Shared by all instances; counts query/target pairs that pass screening, and only while the
     * probe is active.
     */
    private static final beldetia.jchem.cartridge.util.probe.CountProbe
        screenCountProbe = new beldetia.jchem.cartridge.util.probe.CountProbe(MolSearchImpl.class, "screen.count");

    /**
     * Shared across instances and threads, hence the synchronized mode; it parses raw type 3
     * target bytes in targetStringToMol.
     */
    static private CDMarkushHandlerCache markushHandlerCache = new CDMarkushHandlerCache(
            CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED,
            CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);

    /**
     * Supplies the numeric suffix of the query dump file written at FINEST in createMolSearch.
     */
    private static int counter = 0;

    /**
     * Constructor.
     * @throws RemoteException if error occurs.
     */
    protected MolSearchImpl() throws RemoteException {
    }

    /**
     * Searches in the target with the query.
     * @param molSearchInfo the search parameters
     * @return true if contains
     * @throws RemoteException if an error occurs
     */
    @Override
    public boolean search(MolSearchParams molSearchInfo) throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(molSearchInfo.toString());
            }
            List<Molecule> queryMolecules = null;

            ChemicalStructure targetMolecule = null;
            try {
                MolSearchOptionsAdapter opt = createSearchOptions(molSearchInfo);
                queryMolecules = queryToMol(molSearchInfo, opt);
                targetMolecule = targetStringToMol(molSearchInfo, opt);
                // A missing or null target matches nothing, so no screening or search is done.
                if (targetMolecule == null) {
                    return false;
                }

                // Queries are tried in order, and the first one that passes screening and matches
                // ends the loop with true. For example, a second query that matches after the
                // first one fails still gives true.
                for (Molecule queryMolecule : queryMolecules) {
                    if (screen(molSearchInfo.getStructureType(), molSearchInfo.getScreenInfo(),
                            queryMolecule, targetMolecule, opt)) {
                        if (screenCountProbe.isActive()) {
                            screenCountProbe.count();
                        }

                        // false asks for a hit flag, so match returns 1 on a hit and 0 otherwise.
                        if (match(molSearchInfo, opt,
                                queryMolecule, targetMolecule, false) > 0) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (MolFormatException mfe) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, mfe.getMessage(), mfe);
                }
                // queryMolecules is assigned only after queryToMol succeeds, so null here means
                // the query failed to parse; otherwise the target did.
                if (queryMolecules == null) {
                    throw new StructureFormatException("Invalid query", mfe);
                }
                throw new StructureFormatException("Invalid target", mfe);
            }
        } catch (Throwable tbl) {
            // Every error, including the StructureFormatException thrown above, is passed to
            // RmiExceptionHandler; false is returned only if handleError returns normally.
            RmiExceptionHandler.handleError(logger, tbl);
            return false;
        }
    }

    /**
     * Without a search type, the option string alone configures the adapter. With one, the named
     * type is set first and the option string is applied after it. IllegalArgumentException from
     * the adapter becomes IllegalOptionException.
     */
    private MolSearchOptionsAdapter createSearchOptions(MolSearchParams molSearchInfo) throws IllegalOptionException {
        String searchType = molSearchInfo.getSearchType();
        String options = molSearchInfo.getOptions();
        try {
            MolSearchOptionsAdapter opt;
            if (searchType == null) {
                opt = new MolSearchOptionsAdapter(options);
            } else {
                // An unknown name surfaces as the RuntimeException from convertSearchType, which
                // the catch below does not turn into IllegalOptionException.
                int jcbSearchType = convertSearchType(searchType);
                opt = new MolSearchOptionsAdapter(jcbSearchType);
                opt.setOptions(options);
            }
            return opt;
        } catch (IllegalArgumentException iae) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, iae.getMessage(), iae);
            }
            throw new IllegalOptionException("Invalid search option: " + iae.getMessage());
        }
    }

    // Resolves the search type name to the value of the same-named SearchConstants field
    private int convertSearchType(String searchType) {
        try {
            // Reflection reads the public static field named exactly as given, so "DUPLICATE"
            // yields SearchConstants.DUPLICATE; getInt(null) works because the field is static.
            return SearchConstants.class.getField(searchType).getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts the matches between the target and the query.
     * @param molSearchInfo the search parameters
     * @return the number of matches found
     * @throws RemoteException if an exception occurs
     */
    @Override
    public int matchCount(MolSearchParams molSearchInfo) throws RemoteException {
        try {
            // Match counting always starts from a substructure search, whatever type the parameters
            // name; only the option string is applied over it.
            MolSearchOptionsAdapter opt = new MolSearchOptionsAdapter(SearchConstants.SUBSTRUCTURE);
            opt.setOptions(molSearchInfo.getOptions());
            List<Molecule> queryMolecules = queryToMol(molSearchInfo, opt);
            ChemicalStructure targetMolecule = targetStringToMol(molSearchInfo, opt);
            // No target counts as zero matches.
            if (targetMolecule == null) {
                return 0;
            }
            int match = 0;
            // Unlike search, no screening is done here and the counts of every query are summed;
            // for example, queries with 2 and 3 matches give 5.
            for (Molecule queryMolecule : queryMolecules) {
                match += match(molSearchInfo, opt, queryMolecule, targetMolecule, true);
            }
            return match;
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
            return 0;
        }
    }

    /**
     * Standardizes the query side and/or the target side only where the parameters ask for it.
     * reportMatchCount chooses between a count and a 0/1 hit flag from search.
     */
    private int match(MolSearchParams molSearchInfo, MolSearchOptionsAdapter searchOptions,
            Molecule queryMolecule, ChemicalStructure targetMolecule, boolean reportMatchCount) throws Exception {
        SearchStandardizationParams standardizationInfo = molSearchInfo.getStandardizationInfo();
        // Null unless query or target standardization is requested.
        Standardizer standardizer = createStandardizer(molSearchInfo.getStructureType(), standardizationInfo);
        try {
            beldetia.sss.search.MolSearch molSearch = createMolSearch(molSearchInfo.getStructureType(), queryMolecule,
                    standardizationInfo.isQueryStandardizationNeeded() ? standardizer : null, searchOptions,
                    molSearchInfo.isAbsoluteStereo(), molSearchInfo.getTautomerGenInfo());
            return search(molSearchInfo.getStructureType(), molSearch, reportMatchCount, targetMolecule,
                    standardizationInfo.isTargetStandardizationNeeded() ? standardizer : null,
                    molSearchInfo.getTautomerGenInfo());
        } finally {
            // The standardizer goes back to the pool under the same configuration key it was
            // fetched with, even when building or running the search throws.
            if (standardizer != null) {
                Pools.recycleStandardizer(standardizerConfiguration(molSearchInfo.getStructureType(),
                        standardizationInfo), standardizer);
            }
        }
    }

    /**
     * Returning null when neither side needs standardization is what lets match skip recycling.
     */
    private Standardizer createStandardizer(int structureType, SearchStandardizationParams standardizationInfo)
                                                                                            throws Exception {
        Standardizer standardizer = null;
        if (standardizationInfo.isQueryStandardizationNeeded() ||
            standardizationInfo.isTargetStandardizationNeeded()) {
            standardizer = Pools.getCreateStandardizer(standardizerConfiguration(structureType, standardizationInfo));
        }
        return standardizer;
    }

    /** The configuration a pooled standardizer is fetched and recycled under. */
    private static String standardizerConfiguration(int structureType, SearchStandardizationParams standardizationInfo) {
        String stdrConfig = standardizationInfo.getStandardizerConfiguration();
        // An explicit configuration wins. Otherwise structure type 4 gets "aromatize" and any
        // other type gets "aromatize..removeexplicitH".
        if (stdrConfig == null) {
            if (structureType == 4) {
                stdrConfig = "aromatize";
            } else {
                stdrConfig = "aromatize..removeexplicitH";
            }
        }
        return stdrConfig;
    }

    /**
     * True when generic tautomers must be computed: requested outright, TDF is set, or a duplicate
     * search has tautomer search on (with or without tautomer stereo).
     */
    private boolean isGenTautCalcNeededYet(boolean calcGenericTautomer, MolSearchOptionsAdapter searchOptions) {
        if (calcGenericTautomer) {
            return true;
        }
        if (searchOptions.isTdf()) {
            return true;
        }
        if (searchOptions.getSearchType() == SearchConstants.DUPLICATE &&
                (searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON ||
                searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO)) {
            return true;
        }
        return false;
    }

    /**
     * Type 3 targets that need no target standardization are parsed from raw bytes through the
     * shared Markush cache. A duplicate search gets the Markush molecule graph and any other
     * search gets the supergraph. Every other target goes through the generic converter with the
     * target flags.
     */
    private ChemicalStructure targetStringToMol(MolSearchParams molSearchInfo,
            MolSearchOptionsAdapter searchOptions) throws Exception {
        InputData target = molSearchInfo.getTarget();
        if (target != null && !target.isNull()) {
            int structureType = molSearchInfo.getStructureType();
            boolean targetStdrNeeded = molSearchInfo.getStandardizationInfo().isTargetStandardizationNeeded();
            String flags = molSearchInfo.getTargetFlags();
            try {
                if (targetStdrNeeded || structureType != 3) {
                    return InteropMiscellanious.getChemicalStructure(target, flags);
                } else {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("About to read markush data of " + target.getAsByteArray().length + " bytes length...");
                    }
                    CDMarkushFromDB cdMarkushFromDB = markushHandlerCache.parseWithCompatibleHandler(target.getAsByteArray());
                    if (isDuplicateSearch(searchOptions)) {
                        return new MoleculeGraphWrapper(cdMarkushFromDB.getMarkush());
                    } else {
                        return new SuperGraphWrapper(cdMarkushFromDB.getSupergraph());
                    }
                }
            } catch (MolFormatException ex) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Offending structure: '" + target + "'", ex);
                }
                throw ex;
            } catch (IllegalArgumentException ex) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Offending structure: '" + target + "'", ex);
                }
                throw ex;
            }
        }
        return null;
    }

    /**
     * This mutates the options adapter passed in: the Markush flag, tautomer mode, stereo model
     * and absolute stereo. search and matchCount reuse one adapter across their query loop, so
     * later queries see these settings.
     */
    private beldetia.sss.search.MolSearch createMolSearch(int targetType, Molecule queryMolecule, Standardizer standardizer,
            MolSearchOptionsAdapter molSearchOptions, boolean absStereo, TautomerSearchParams tautomerGenInfo)
            throws Exception {
        boolean isDuplicateSearch = isDuplicateSearch(molSearchOptions);
        // An empty query is never treated as Markush, and Supergraph.isMarkushMolecule is not
        // called on it.
        boolean isMarkushQuery = queryMolecule.getAtomCount() == 0 ? false
                : Supergraph.isMarkushMolecule(queryMolecule);
        // A Markush query in a duplicate search is aromatized in place instead of being
        // standardized. In a non-duplicate search the standardizer is wrapped as a query
        // standardizer. A non-Markush duplicate search keeps the standardizer unchanged.
        if (isMarkushQuery && isDuplicateSearch) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("markush aromatization");
            }
            MarkushAromata ma = new MarkushAromata();
            ma.aromatize(queryMolecule);
        } else if (standardizer != null && !isDuplicateSearch) {
            standardizer = StandardizerUtil.createQueryStandardizer(standardizer);
        }
        // At FINEST the prepared query is written to inq_<counter>.mrv in the working directory.
        if (logger.isLoggable(Level.FINEST)) {
            printMol(counter, "inq", queryMolecule);
        }
        boolean markushTarget = (targetType == 3);

        if (markushTarget) {
            molSearchOptions.setMarkushEnabled(true);
        }

        // Tautomer mode 2 becomes TAUTOMER_SEARCH_ON when the query generic tautomer is to be
        // calculated; other modes stay as set.
        if (molSearchOptions.getTautomerSearch() == 2
                && tautomerGenInfo.isCalcQueryGenericTautomer()) {
            molSearchOptions.setTautomerSearch(SearchConstants.TAUTOMER_SEARCH_ON);
        }
        setStereoModel(molSearchOptions, targetType);
        beldetia.sss.search.MolSearch msearch = new beldetia.sss.search.MolSearch();
        // One flag sets both query and target absolute stereo.
        molSearchOptions.setQueryAbsoluteStereo(absStereo);
        molSearchOptions.setTargetAbsoluteStereo(absStereo);
        msearch.setSearchOptions(molSearchOptions);
        msearch.setQuery(queryMolecule);
        msearch.setStandardizer(standardizer);
        return msearch;
    }

    /**
     * Only stereo model 3 is rewritten. Target type 3 gives 0. Otherwise search type 2 or 6 gives
     * 1, target type 4 gives 0, and any other target gives 2. For example, model 3 with search
     * type 1 and target type 1 yields 2.
     */
    private void setStereoModel(MolSearchOptions searchOptions, int targetType) {
        int model = searchOptions.getStereoModel();
        int searchType = searchOptions.getSearchType();
        if (model == 3) {
            if (targetType == 3) {
                searchOptions.setStereoModel(0);
            } else {
                if (searchType == 2 ||
                    searchType == 6) {
                    searchOptions.setStereoModel(1);
                } else {
                    if (targetType == 4) {
                        searchOptions.setStereoModel(0);
                    } else {
                        searchOptions.setStereoModel(2);
                    }
                }
            }
        }
    }

    /**
     * With reportMatchCount it returns the library match count; otherwise it returns 1 on a hit
     * and 0 on no hit.
     */
    private int search(int structureType, beldetia.sss.search.MolSearch msearch, boolean reportMatchCount,
            ChemicalStructure targetMol, Standardizer standardizer, TautomerSearchParams tautomerGenInfo)
                throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("isMatching: target=" + targetMol + ", calcTargetGenericTautomer="
                    + tautomerGenInfo.isCalcTargetGenericTautomer());
        }
        // For duplicate searches that compute target generic tautomers, the search learns whether
        // the target may be Markush and gets a DataSgroupComparator(2, "BEC"). The options are
        // then set back on the search.
        if (isDuplicateSearch(msearch.getSearchOptions()) && tautomerGenInfo.isCalcTargetGenericTautomer()) {
            msearch.setOrigTargetMayBeMarkush(ExpansionUtilHelper.isMarkushMolecule(targetMol.asMolecule()));
            MolSearchOptions mso = msearch.getSearchOptions();
            mso.addUserComparator(new DataSgroupComparator(2, "BEC"));
            msearch.setSearchOptions(mso);
        }
        // The target is set only after the options are final.
        msearch.setTarget(targetMol.asMolecule());
        try {
            if (reportMatchCount) {
                int matchCount = calcMatchCount(msearch);
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("returning matchCount=" + matchCount);
                }
                return matchCount;
            } else {
                if (msearch.isMatching()) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("returning isMatching=1");
                    }
                    return 1;
                }
            }
        } catch (SearchException ex) {
            throw ex;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("returning matchCount=0");
        }
        return 0;
    }

    /**
     * Returning true lets the full search run. Only type 3 structures are screened: a Markush
     * query descriptor is generated from the query and options, a target descriptor is loaded from
     * the stored fingerprint bytes, and acceptTarget decides. All other types pass.
     */
    private boolean screen(int structureType, ScreenParams screenInfo,
            Molecule queryMolecule, ChemicalStructure targetMolecule,
            MolSearchOptions searchOptions)throws Exception {
        // Duplicate searches and calls without screen data skip screening and go straight to the
        // full search.
        if (screenInfo == null || (searchOptions.getSearchType() == SearchConstants.DUPLICATE)) { //ignore screenInfo
            return true;
        }

        byte[] targetFp = screenInfo.getTargetFp();
        MdMetaData mdmeta = screenInfo.getMdScreenInfo().getMdmeta();
        String mdScreenConfig = screenInfo.getMdScreenInfo().getScreenConfiguration();
        if (structureType == 3) {
            // Query and target descriptors are created from the same metadata type, settings and
            // screen configuration; only the target one is filled from stored data.
            MarkushDescriptor queryDesc = (MarkushDescriptor) InteropMiscellanious
                    .createMd(mdmeta.type, mdmeta.settings, mdScreenConfig);
            MarkushScreenOptions screenOptions = new DefaultMarkushScreenOptions(searchOptions);
            queryDesc.generateQueryDescriptor(queryMolecule, screenOptions);
            MarkushDescriptor targetDesc = (MarkushDescriptor) InteropMiscellanious
                    .createMd(mdmeta.type, mdmeta.settings, mdScreenConfig);
            targetDesc.fromData(targetFp);
            return queryDesc.acceptTarget(targetDesc);
        } else {
            return true;
        }
    }

    /**
     * Writes mol as MRV to <name>_<count>.mrv in the working directory, overwriting any existing
     * file; any failure becomes a RuntimeException.
     */
    public static void printMol(long count, String name, Molecule mol) {
        final String format = "mrv";
        String fileName = name + "_" + count + "." + format;
        logger.finest("Writing " + fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
            Writer writer = new OutputStreamWriter(fileOutputStream);
            try {
                String s = MolExporter.exportToFormat(mol, format);
                writer.write(s);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int calcMatchCount(beldetia.sss.search.MolSearch msearch) throws Exception {
        return msearch.getMatchCount();
    }

    /**
     * QueryWithSource turns the query input into a list of query molecules using the options and
     * structure type, and their order is kept.
     */
    private List<Molecule> queryToMol(MolSearchParams molSearchParams,
            MolSearchOptionsAdapter searchOptions) throws Exception {
        List<Molecule> queryList = Lists.newArrayList();
        InputData query = molSearchParams.getQuery();
        List<QueryWithSource> queriesWithSource = QueryWithSource.getQueriesWithSource(query, false, searchOptions, molSearchParams.getStructureType());
        for (QueryWithSource queryWithSource: queriesWithSource) {
            queryList.add(queryWithSource.getQueryMolecule());
        }
        return queryList;
    }

    private boolean isDuplicateSearch(SearchOptions searchOptions) {
        return searchOptions.getSearchType() == SearchConstants.DUPLICATE;
    }
}
