package beldetia.sss.screen;

import beldetia.core.calculations.FindAllRings;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphFindAllRings;
import beldetia.jchem.db.model.Fingerprints;
import beldetia.jep.FingerprintGenerator;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.util.BinaryDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the key,path and circular fingerprints of a structure. Checks the
 * Molecule against the list of keys and generates custom fingerprint for the
 * described structure.
 *
 */
public final class CombinedFingerprintGenerator implements FingerprintGenerator {

    /**
     * Per key data: the key's source string, its fingerprints without and with ring info, and a
     * searcher already set up with the key as query.
     */
    private static class StructuralKeyData {

        public String structuralKeyString;
        public int[][] fingerprint;
        public MolSearch searcher;

        public StructuralKeyData(Molecule molecule,
                String structuralKeyString,
                int[][] fingerprint,
                MolSearch searcher) {

            this.structuralKeyString = structuralKeyString;
            this.fingerprint = fingerprint;
            this.searcher = searcher;
        }
    }
    /**
     * Length of structural part: number of ints.
     */
    private int numberOfInts = 0;
    /**
     * Length of structural part: number of bits.
     */
    private int numberOfBits = 0;
    /**
     * Number of structural keys.
     */
    private int numberOfKeys = 0;
    /**
     * Last computed fingerprint with ring info.
     */
    private int[] cfp = null;
    /**
     * Last computed fingerprint without ring info.
     */
    private int[] cfpWithNoRings = null;
    /**
     * Structural keys.
     */
    private final List<StructuralKeyData> structKeyData = new ArrayList<StructuralKeyData>();
    /**
     * Length of circular part: number of ints.
     */
    private int cFPInts = 0;
    /**
     * Length of canonical paths in atoms.
     */
    private int cFPPath = 0;
    /**
     * Number of bits set.
     */
    private int cFPBits = 0;
    /**
     * Flag indicating whether the query was found among the keys or not.
     */
    private boolean queryIsKey;
    /**
     * whether the keys given as SMARTS mols, set at construction.
     */
    private boolean smartsMode;
    /**
     * reaction flag.
     */
    private boolean reactionFP = false;
    private static final Logger LOGGER = Logger.getLogger(CombinedFingerprintGenerator.class.getName());

    /**
     * Constructor, expects the key configuration.
     *
     * @param numberOfInts number of Ints in the structural part.
     * @param config the key configuration.
     * @param std Standardizer object.
     * @param cFPInts
     * @param cFPPath
     * @param cFPBits
     * @throws IOException if the key configuration can't be read
     */
    public CombinedFingerprintGenerator(
            int numberOfInts,
            String config,
            Standardizer std,
            int cFPInts,
            int cFPPath,
            int cFPBits) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig(config);

        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
    }

    /**
     * Constructor, expects the key configuration.
     *
     * @param numberOfInts number of Ints in the structural part.
     * @param config the key configuration.
     * @param standardizer Standardizer object.
     * @param cFPInts
     * @param cFPPath
     * @param cFPBits
     * @param reactionFP indicates whether to use the structural implementation
     * of the reaction fingerprint
     * @throws IOException if the key configuration can't be read
     */
    public CombinedFingerprintGenerator(
            int numberOfInts,
            String config,
            Standardizer standardizer,
            int cFPInts,
            int cFPPath,
            int cFPBits,
            boolean reactionFP) throws IOException {

        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig(config);

        this.reactionFP = reactionFP;
        init(numberOfInts, sc, standardizer, cFPInts, cFPPath, cFPBits);
    }

    /**
     * Constructor, expects streams of normal molecules and queries.
     *
     * @param numberOfInts Number of ints for the structural part.
     * @param structures Structures as stream.
     * @param std Standardizer object.
     * @param cFPInts Number of ints for the circular part.
     * @param cFPPath
     * @param cFPBits
     * @param smartsMode whether the molecules are SMARTS or not.
     * @throws IOException if can't read the structures from the stream.
     */
    public CombinedFingerprintGenerator(
            int numberOfInts,
            InputStream structures,
            Standardizer std,
            int cFPInts,
            int cFPPath,
            int cFPBits,
            boolean smartsMode) throws IOException {

        StrucFPConfig sc = new StrucFPConfig();
        sc.readMolecules(structures, smartsMode);
        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);

    }

    private void init(int numberOfInts, StrucFPConfig sc, Standardizer std, int cFPInts, int cFPPath, int cFPBits) {

        this.numberOfInts = numberOfInts;
        // The structural part holds one bit per key slot; keys beyond this bit count wrap around
        // and share bits.
        numberOfBits = BinaryDataUtil.translateIntCountToBitCount(numberOfInts);
        this.cFPInts = cFPInts;
        this.cFPPath = cFPPath;
        this.cFPBits = cFPBits;

        //drop previously loaded keys
        structKeyData.clear();

        numberOfKeys = sc.getNumberOfKeys();
        smartsMode = sc.getSmartsMode();

        List<Molecule> molecules = sc.getMolecules();
        List<String> molStrings = sc.getMolStrings();

        QueryTargetStandardizer qtStandardizer = new QueryTargetStandardizer.Builder().targetStandardizer(std).create();

        for (int keyIndex = 0; keyIndex < numberOfKeys; keyIndex++) {
            Molecule mol = molecules.get(keyIndex);
            String keyString = molStrings.get(keyIndex);
            // Keys are standardized as queries so that they match targets standardized the same
            // way.
            qtStandardizer.standardizeQuery(mol);
            //generate fingerprint
            int[][] fingerprint = getFingerprints(mol, true).getBothFingerPrints();
            //initialize searcher
            MolSearch ms = new MolSearch();
            ms.setQuery(mol);

            //add data to list
            structKeyData.add(new StructuralKeyData(mol, keyString, fingerprint, ms));
        }
    }

    /**
     * All bits set: such a fingerprint contains every key fingerprint, so screening never rules it
     * out.
     */
    public CombinedFingerprint getBlackFingerprints() {
        int[] res = new int[cFPInts];
        Arrays.fill(res, -1);
        return new CombinedFingerprint(res, res, true, false);
    }

    private CombinedFingerprint getFingerprints(Molecule mol, boolean calcWithRings) {
        boolean calcWithRingsCorrected = calcWithRings;
        if (mol instanceof Supergraph) {
            calcWithRingsCorrected = false;
            // Markush query atoms cannot be fingerprinted reliably, so the fully set fingerprint
            // is returned instead.
            if (ExpansionUtilHelper.containsMarkushQueryAtom(mol)) {
                return getBlackFingerprints();
            }
        }
        Molecule molToScreen = mol;
        if (MulticenterTransform.hasTransformableMulticenters(molToScreen)) {
            // Cloned so that the multicenter transformation does not change the caller's molecule.
            molToScreen = molToScreen.clone();
            MulticenterTransform.transformWithoutRestore(molToScreen);
        }
        // cFPInts * 4 is the circular part's length in bytes.
        ScreenMol screen = new ScreenMol(molToScreen, cFPInts * 4);
        boolean localRingInfoIncomplete;
        if (calcWithRingsCorrected) {
            FindAllRings allRingsSearcher = new SupergraphFindAllRings();
            allRingsSearcher.setGraph(molToScreen);
            // If ring search times out, the ring info is marked incomplete and the fingerprint
            // without rings is used downstream.
            allRingsSearcher.startRingSearch(14, false, 0, 50);
            int[][][] rings = allRingsSearcher.getAromaticAndAliphaticRings();
            localRingInfoIncomplete = allRingsSearcher.timeoutReached();
            screen.setRings(rings[1], rings[0]);
        } else {
            // Without ring search the ring info is always treated as incomplete.
            localRingInfoIncomplete = true;
        }
        byte[][] fingerprints = screen.getFingerprints(this.cFPPath, this.cFPBits);
        return new CombinedFingerprint(
                convertBytesToInts(fingerprints[0]),
                convertBytesToInts(fingerprints[1]),
                localRingInfoIncomplete, false);
    }

    public boolean queryIsKey() {
        return queryIsKey;
    }

    /**
     * Reads cfp and cfpWithNoRings, so it relies on a preceding fingerprint calculation for the
     * same molecule; also resets and sets queryIsKey.
     */
    public int[] getStructuralKeys(Molecule mol, String molString, boolean isSmarts, boolean queryMode, boolean isRingInfoIncomplete) {

        //reset flag
        queryIsKey = false;

        //Initialize result int array
        int[] strucFP = new int[numberOfInts];

        int[] targetFP = null;
        if (reactionFP) {
            targetFP = new int[numberOfInts];
            targetFP = ReactionFingerprint.getChemicalHashedFingerprint(cfp, cfp.length);
        } else {
            targetFP = isRingInfoIncomplete
                    ? this.cfpWithNoRings
                    : this.cfp;
        }
        //PHASE 1: FILTERING
        //fingerprint check

        //loop over the keys
        for (int i = 0; i < numberOfKeys; i++) {
            int[][] keyFPs = structKeyData.get(i).fingerprint;
            int[] keyFP = isRingInfoIncomplete ? keyFPs[0] : keyFPs[1];
            if (LOGGER.isLoggable(Level.FINE)) {
                if (keyFP == null) {
                    LOGGER.fine("keyFP is null ");
                }
                if (targetFP == null) {
                    LOGGER.fine("targetFP is null ");
                }
            }
            //if fingerprint of keyFPFP matches get the real fingerprint
            if (keyFP == null || targetFP == null || Fingerprints.fromIntArray(targetFP).contains(Fingerprints.fromIntArray(keyFP))) {

                //Initially a hit only for targets
                boolean hit = queryMode ? false : true;

                // A query given in the key's own format and text is taken as the key itself,
                // without searching.
                if (molString != null && isSmarts == smartsMode && molString.trim().equals(structKeyData.get(i).structuralKeyString.trim())) {
                    hit = true;
                    queryIsKey = true;
                } //PHASE 2: RUN SEARCH ALGORITHM
                else {

                    //reuse the searcher of the current key
                    MolSearch searcher = structKeyData.get(i).searcher;
                    searcher.setSearchOptions(new MolSearchOptions(SearchConstants.SUBSTRUCTURE));
                    MolSearchOptions searchOptions = searcher.getSearchOptions();

                    try {

                        // The searcher is reused across calls, so every option it depends on is
                        // set on each call.
                        searchOptions.setImplicitHMatching(queryMode ? 2 : 1);
                        if (mol.isQuery()) {
                            searchOptions.setExactQueryAtomMatching(true);
                            searchOptions.setExactBondMatching(true);
                        } else {
                            searchOptions.setExactQueryAtomMatching(false);
                            searchOptions.setExactBondMatching(false);
                        }
                        searcher.setTarget(mol);

                        // Markush options are only turned on for Markush molecules; the options are
                        // renewed for each key search, so they do not carry over to later molecules.
                        if (Supergraph.isMarkushMolecule(mol)) {
                            searchOptions.setMarkushAromHandling(MarkushAromaticityHandlingOption.KEKULE_MATCH_AMBIG);
                            searchOptions.setHomologyBroadTranslation(HomologyTranslationOption.ALL);
                            searchOptions.setMarkushEnabled(true);
                        }

                        hit = searcher.isMatching();
                        //check whether the query itself matches the key
                        if (queryMode && hit && !queryIsKey) {
                            searcher.setSearchOptions(new MolSearchOptions(SearchConstants.DUPLICATE));
                            searcher.getSearchOptions().setImplicitHMatching(2);
                            if (searcher.isMatching()) {
                                queryIsKey = true;
                            }
                            //reset the search options
                            searcher.setSearchOptions(new MolSearchOptions(SearchConstants.SUBSTRUCTURE));
                        }

                    } catch (SearchException e) {
                        // A failed search leaves hit at its starting value: set for targets, not
                        // set for queries.
                        if (LOGGER.isLoggable(Level.SEVERE)) {
                            LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }
                }

                //if hit was true update the fingerprint to have the bit set
                if (hit) {
                    // Key i sets bit i modulo numberOfBits; with 64 bits, key 70 sets bit 6, i.e.
                    // bit 6 of int 0.
                    int bitToSet = i % numberOfBits;
                    int intToSet = bitToSet / 32;
                    int bitIndex = bitToSet % 32;
                    int theInt = strucFP[intToSet];
                    theInt |= (1l << bitIndex);
                    strucFP[intToSet] = theInt;
                }
            } //END working on the current key
        }
        return strucFP;
    }

    @Override
    public int[] getFingerprint(Molecule mol) {
        return getCombinedFingerprint(mol, null, false, true, true);
    }

    public int[] getCombinedFingerprint(MolHandler mh, String molString, boolean isSmarts, boolean queryMode) {
        return getCombinedFingerprint(mh.getMolecule(), molString, isSmarts, queryMode, true);
    }

    /**
     * Generates a fingerprint for a molecule, consisting of a structural
     * (substructure dependent) and a circular (canonical path dependent)
     * fingerprint.
     *
     * @param mol the molecule to be fingerprinted.
     * @param molString the input molString for checking flag setting.
     * @param isSmarts whether the input is a SMARTS representation.
     * @param queryMode whether the input mol is a query or target.
     * @param withBranchCalculation
     *
     * @return The fingerprint for a molecule
     */
    public int[] getCombinedFingerprint(Molecule mol, String molString, boolean isSmarts, boolean queryMode, boolean withBranchCalculation) {
        return getCombinedFingerprints(mol, molString, isSmarts, queryMode, true, withBranchCalculation).getFingerprintWithRingInfo();
    }

    /**
     * @param mol
     * @param molString
     * @param isSmarts
     * @param queryMode
     * @param withRings
     * @param withBranchCalculation
     * @return the fingerprints without and with ring information
     */
    public CombinedFingerprint getCombinedFingerprints(Molecule mol, String molString, boolean isSmarts, boolean queryMode, boolean withRings, boolean withBranchCalculation) {
        CombinedFingerprint fingerprints = null;

        Molecule transformedMol = PolymerMatcher.getGeneralRepresentation(mol);

        if (this.reactionFP) {
            fingerprints = getReactionFingerprints(transformedMol);
        } else {
            fingerprints = getFingerprints(transformedMol, withRings);
        }
        cfp = fingerprints.getFingerprintWithRingInfo();
        cfpWithNoRings = fingerprints.getFingerprint();

        //in case of 0 keys only return the circular fingerprint
        if (numberOfInts < 1) {
            //if no keys are set, query is not key
            queryIsKey = false;
            return fingerprints;
        }

        //get the structural keys
        int[] strucFP = getStructuralKeys(transformedMol, molString, isSmarts, queryMode, fingerprints.isRingInfoIncomplete());

        // dim == 0 :
        int[] cfpNoRingInfo = new int[cfpWithNoRings.length + strucFP.length];
        System.arraycopy(cfpWithNoRings, 0, cfpNoRingInfo, 0, cfpWithNoRings.length);
        System.arraycopy(strucFP, 0, cfpNoRingInfo, cfpWithNoRings.length, strucFP.length);

        // dim == 1 :
        int[] cfpWithRingInfo = new int[cfp.length + strucFP.length];
        System.arraycopy(cfp, 0, cfpWithRingInfo, 0, cfp.length);
        System.arraycopy(strucFP, 0, cfpWithRingInfo, cfp.length, strucFP.length);

        int[][] result = new int[2][];
        result[0] = cfpNoRingInfo;
        result[1] = cfpWithRingInfo;
        return new CombinedFingerprint(cfpNoRingInfo, cfpWithRingInfo, fingerprints.isRingInfoIncomplete(), fingerprints.isReactionMappingIncomplete());
    }

    private CombinedFingerprint getReactionFingerprints(Molecule mol) {
        ReactionFingerprint reactionFp = new ReactionFingerprint();

        RFParameters rfParam = new RFParameters();
        rfParam.setBitCount(cFPBits);
        rfParam.setBondCount(cFPPath);
        // Length is in bits: cFPInts ints of 32 bits each.
        rfParam.setLength(cFPInts * 32);
        rfParam.setEnableStandardization(false);
        reactionFp.setParameters(rfParam);

        try {
            reactionFp.generate(mol);
        } catch (MDGeneratorException e) {
            // A reaction fingerprint failure is turned into an unchecked exception, so callers see
            // no checked exception.
            throw new UnsupportedOperationException(e);
        }
        byte[] fpByte = reactionFp.toData();
        int[] fp = convertBytesToInts(fpByte);
        return new CombinedFingerprint(fp, fp, false, reactionFp.isReactionMappingIncomplete());
    }

    /**
     * Converts stream of bytes to stream of ints.
     *
     * @param bytes
     * @return the array of bytes converted to ints.
     */
    public static int[] convertBytesToInts(byte[] bytes) {
        // A null input gives null rather than an empty array.
        if (bytes == null) {
            return null;
        }
        return BinaryDataUtil.getBytesInInts(bytes);
    }
}
