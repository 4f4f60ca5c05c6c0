package beldetia.clustering;

import java.util.Vector;

/**
 * A set of compounds positioned by fingerprint and weighted coordinates, indexed by their
 * position. The dissimilarity of two compounds is the fingerprint weight times their Tanimoto
 * dissimilarity plus the Euclidean distance of their coordinates (which the loaders scale by the
 * square root of each coordinate's weight). An inverted file, from each fingerprint bit to the
 * compounds that have it, speeds up the search for compounds sharing bits.
 */
public class ChemicalSpace extends Vector<ACompoundInTheSpace> {

    private static final long serialVersionUID = 1L;

    private final float[] weights;
    private final int fpsize;
    private final int dimensions;
    private int[][] invertedFile;

    /**
     * @param weights weight of the fingerprint (index 0) and of each coordinate, may be null
     * @param fpsize fingerprint size in bits
     * @param dimensions number of coordinates
     */
    public ChemicalSpace(float[] weights, int fpsize, int dimensions) {
        this.weights = weights;
        this.fpsize = fpsize;
        this.dimensions = dimensions;
    }

    public int getFingerprintSize() {
        return fpsize;
    }

    public int getDimensions() {
        return dimensions;
    }

    @Override
    public synchronized void clear() {
        super.clear();
        invertedFile = null;
    }

    /** Builds the inverted file of the fingerprint bits. */
    public void prepareInvertedFile() {
        int[] counts = new int[fpsize];
        for (ACompoundInTheSpace c : this) {
            for (int b = 0; b < fpsize; b++) {
                if (c.hasBit(b)) {
                    counts[b]++;
                }
            }
        }
        invertedFile = new int[fpsize][];
        for (int b = 0; b < fpsize; b++) {
            invertedFile[b] = new int[counts[b]];
        }
        int[] fill = new int[fpsize];
        for (int i = 0; i < size(); i++) {
            for (int b = 0; b < fpsize; b++) {
                if (get(i).hasBit(b)) {
                    invertedFile[b][fill[b]++] = i;
                }
            }
        }
    }

    /**
     * Returns the positions of the compounds whose fingerprint has the bit, in ascending order.
     * @throws IllegalStateException if the inverted file is not prepared
     */
    public int[] getCompoundsWithBit(int bit) {
        if (invertedFile == null) {
            throw new IllegalStateException("inverted file not prepared");
        }
        return invertedFile[bit];
    }

    /** Returns the dissimilarity of the compounds at the two positions. */
    public float dissimilarity(int i, int j) {
        ACompoundInTheSpace a = get(i);
        ACompoundInTheSpace b = get(j);
        float d = 0;
        if (a.getFingerprint() != null && b.getFingerprint() != null) {
            int common = 0;
            int union = 0;
            int[] fa = a.getFingerprint();
            int[] fb = b.getFingerprint();
            for (int k = 0; k < fa.length; k++) {
                common += Integer.bitCount(fa[k] & fb[k]);
                union += Integer.bitCount(fa[k] | fb[k]);
            }
            float tanimoto = union == 0 ? 1 : (float) common / union;
            d += (weights == null ? 1 : weights[0]) * (1 - tanimoto);
        }
        if (a.getCoordinates() != null && b.getCoordinates() != null) {
            double s = 0;
            for (int k = 0; k < a.getCoordinates().length; k++) {
                double x = a.getCoordinates()[k] - b.getCoordinates()[k];
                s += x * x;
            }
            d += (float) Math.sqrt(s);
        }
        return d;
    }
}
