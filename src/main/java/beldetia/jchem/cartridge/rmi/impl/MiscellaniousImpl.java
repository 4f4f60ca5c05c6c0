package beldetia.jchem.cartridge.rmi.impl;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Miscellanious;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ScreenParams;
import beldetia.jchem.interop.InteropMiscellanious;
import beldetia.jchem.interop.Pools;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.logging.Logger;

/**
 * Structure services of the JChem Server used by the cartridge's SQL functions: standardization,
 * conversion, fusion, molecule properties and dissimilarities.
 */
public class MiscellaniousImpl implements Miscellanious {
    private static final Logger logger = Logger.getLogger(MiscellaniousImpl.class.getName());

    /** Dissimilarity metrics of chemical fingerprints (the metric argument). */
    static final int TANIMOTO = 0;
    /**
     * These values are the metric argument callers send, so renumbering them changes the meaning
     * of existing calls.
     */
    static final int TVERSKY = 1;
    static final int EUCLIDEAN = 2;

    /** The error level with which a structure that fails is returned as null. */
    private static final String IGNORE_ERRORS = "ignore";

    private static Molecule read(InputData mol) throws Exception {
        return MolImporter.importMol(mol.getAsByteArray(), null, null);
    }

    private static Molecule standardized(Molecule mol, String amends) throws Exception {
        // A blank configuration uses the default standardization, not a pooled standardizer.
        if (amends == null || amends.trim().length() == 0) {
            InteropMiscellanious.standardize(null, mol, true);
            return mol;
        }
        Standardizer s = Pools.getCreateStandardizer(amends);
        // The standardizer goes back to the pool under the same configuration key even if
        // standardization throws.
        try {
            s.standardize(mol);
        } finally {
            Pools.recycleStandardizer(amends, s);
        }
        return mol;
    }

    /**
     * Standardizes a structure (by the configuration in <code>amends</code>, or by aromatization
     * without one) and returns it in the format (SMILES by default).
     */
    @Override
    public String standardize(String mol, String amends, String format) throws RemoteException {
        // A null error level means failures go to the error handler instead of yielding null.
        return standardize(new InputData(mol), amends, format, null);
    }

    @Override
    public String standardize(InputData mol, String amends, String format, String errorLevel)
            throws RemoteException {
        try {
            Molecule m = standardized(read(mol), amends);
            return MolExporter.exportToFormat(m, format == null ? "smiles" : format);
        } catch (Throwable t) {
            // Only the error level "ignore", in any case, turns a failing structure into a null
            // result.
            if (IGNORE_ERRORS.equalsIgnoreCase(errorLevel)) {
                return null;
            }
            return RmiExceptionHandler.handleError(logger, t);
        }
    }

    /**
     * The dissimilarity of the chemical fingerprints of two structures, between 0 and 1.
     *
     * @param commonFpParams fingerprint length in ints, bits set per pattern, bonds per pattern
     *        of the first structure's fingerprint
     * @param calcP1 whether the first argument is a structure (true) or a fingerprint given as a
     *        bit string (false)
     * @param commonFpParams2 the same for the second structure; null for the first one's
     * @param params1 metric parameters: for Tversky the two weights, e.g. "0.3;0.7"
     */
    @Override
    public double getChemFpDissimilarity(int metric, int[] commonFpParams, InputData molFile1, boolean calcP1,
            InputData molFile2, int[] commonFpParams2, String params1, String params2) throws RemoteException {
        try {
            int[] fp1 = calcP1 ? fingerprint(molFile1, commonFpParams)
                    : bitString(new String(molFile1.getAsByteArray(), StandardCharsets.US_ASCII));
            int[] fp2 = fingerprint(molFile2, commonFpParams2 == null ? commonFpParams : commonFpParams2);
            return dissimilarity(metric, fp1, fp2, params1);
        } catch (Throwable t) {
            // The handler's Double is unboxed for the primitive result, so a null becomes NaN
            // instead of a NullPointerException.
            Double d = RmiExceptionHandler.handleError(logger, t);
            return d == null ? Double.NaN : d;
        }
    }

    private static int[] fingerprint(InputData mol, int[] p) throws Exception {
        MolHandler mh = new MolHandler(read(mol));
        mh.aromatize();
        return mh.generateFingerprintInInts(p[0], p[1], p[2]);
    }

    private static int[] bitString(String bits) {
        // Rounded up to whole ints: "101" gives 1 int with value 5, and 33 characters give 2 ints.
        int[] fp = new int[(bits.length() + 31) / 32];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') {
                fp[i / 32] |= 1 << (i % 32);
            }
        }
        return fp;
    }

    /** Dissimilarity of two fingerprints by the metric; two empty fingerprints are identical. */
    static double dissimilarity(int metric, int[] a, int[] b, String params) {
        // The shorter fingerprint is padded with zero ints, so fingerprints of different lengths
        // can be compared.
        int n = Math.max(a.length, b.length);
        long both = 0, onlyA = 0, onlyB = 0;
        for (int i = 0; i < n; i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            both += Integer.bitCount(x & y);
            onlyA += Integer.bitCount(x & ~y);
            onlyB += Integer.bitCount(~x & y);
        }
        switch (metric) {
        case TANIMOTO:
            // Example: a = {0b1011}, b = {0b0110} gives both 1, onlyA 2, onlyB 1, so Tanimoto = 1
            // - 1/4 = 0.75.
            return both + onlyA + onlyB == 0 ? 0 : 1 - (double) both / (both + onlyA + onlyB);
        case TVERSKY:
            // Without weights, Tversky with 1 and 1 gives the same result as Tanimoto.
            double wa = 1, wb = 1;
            if (params != null && params.trim().length() > 0) {
                String[] w = params.split("[;,]");
                wa = Double.parseDouble(w[0].trim());
                wb = Double.parseDouble(w[1].trim());
            }
            double denom = both + wa * onlyA + wb * onlyB;
            // With weights "0.3;0.7" and the counts above: denom = 1 + 0.6 + 0.7 = 2.3, so 1 -
            // 1/2.3 ≈ 0.565.
            return denom == 0 ? 0 : 1 - both / denom;
        case EUCLIDEAN:
            // The share of differing bits among all 32·n bits, as a root: sqrt(3/32) ≈ 0.306 for
            // the example above.
            return n == 0 ? 0 : Math.sqrt((double) (onlyA + onlyB) / (32.0 * n));
        default:
            throw new IllegalArgumentException("Unknown dissimilarity metric: " + metric);
        }
    }

    /**
     * The dissimilarity of two structures by a molecular descriptor of an index.
     *
     * @param amends the dissimilarity metric's name, or null for the descriptor's default
     */
    @Override
    public double getMdDissimilarity(InputData mol1Data, InputData mol2Data, String amends, ScreenParams params)
            throws RemoteException {
        try {
            MdMetaData meta = params.getMdScreenInfo().getMdmeta();
            String config = params.getMdScreenInfo().getScreenConfiguration();
            MolecularDescriptor d1 = InteropMiscellanious.createMd(meta.type, meta.settings, config);
            // Two descriptors from the same metadata and configuration, so their dissimilarity is
            // defined.
            MolecularDescriptor d2 = InteropMiscellanious.createMd(meta.type, meta.settings, config);
            // Both structures get the default standardization before the descriptors are
            // generated.
            d1.generate(standardized(read(mol1Data), null));
            d2.generate(standardized(read(mol2Data), null));
            return amends == null || amends.trim().length() == 0
                    ? d1.getDissimilarity(d2) : d1.getDissimilarity(d2, d1.getDissimilarityMetricIndex(amends.trim()));
        } catch (Throwable t) {
            Double d = RmiExceptionHandler.handleError(logger, t);
            return d == null ? Double.NaN : d;
        }
    }

    /**
     * Converts a structure to another format.
     *
     * @param amends standardizer configuration applied first, or null
     * @param doTrim whether white space around the result is removed
     */
    @Override
    public byte[] molconvertb(InputData molFile, String convertTo, String amends, Boolean doTrim)
            throws RemoteException {
        try {
            Molecule m = read(molFile);
            if (amends != null && amends.trim().length() > 0) {
                // The returned value is not needed: standardized returns the same molecule object
                // it was given.
                standardized(m, amends);
            }
            byte[] out = MolExporter.exportToBinFormat(m, convertTo);
            // A null doTrim means no trimming; the result is decoded and re-encoded as UTF-8 for
            // the trim.
            if (Boolean.TRUE.equals(doTrim)) {
                out = new String(out, StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8);
            }
            return out;
        } catch (Throwable t) {
            return RmiExceptionHandler.handleError(logger, t);
        }
    }

    /**
     * Puts two structures into one molecule.
     *
     * @param amends the output format (MRV by default)
     */
    @Override
    public byte[] fuse(InputData molFile1, InputData molFile2, String amends) throws RemoteException {
        try {
            Molecule m = read(molFile1);
            m.fuse(read(molFile2));
            // A blank format falls back to MRV.
            return MolExporter.exportToBinFormat(m, amends == null || amends.trim().length() == 0 ? "mrv" : amends);
        } catch (Throwable t) {
            return RmiExceptionHandler.handleError(logger, t);
        }
    }

    /** A property (SDF field, MRV property) of a structure, or null if it has none of the name. */
    @Override
    public Object getMolProperty(InputData mol, String propName, String locale) throws RemoteException {
        try {
            return read(mol).getPropertyObject(propName);
        } catch (Throwable t) {
            return RmiExceptionHandler.handleError(logger, t);
        }
    }

    /**
     * Runs a diagnostic of the server: "echo" returns its parameters joined by spaces, "version"
     * the JChem version, "environment" the description of the server.
     */
    @Override
    public String exec(String testName, String[] parameters) throws RemoteException {
        if ("echo".equals(testName)) {
            // "echo" with null parameters answers an empty string, not null.
            return parameters == null ? "" : String.join(" ", parameters);
        } else if ("version".equals(testName)) {
            return beldetia.jchem.cartridge.util.Environment.getInstance().getJchemVersion();
        } else if ("environment".equals(testName)) {
            return beldetia.jchem.cartridge.util.Environment.getInstance().getDescription(null);
        }
        // An unknown test name fails the call instead of returning null.
        throw new RemoteException("Unknown test: " + testName);
    }
}
