package beldetia.jchem.base.search.filter.similarity;

import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityException;
import beldetia.jchem.db.model.Fingerprint;

import com.beldetia.search.util.LongSequence;

/**
 * Tanimoto similarity between a query fingerprint given as longs and target fingerprints.
 */
public class LongFingerprintSimilarityCalculator extends SimilarityCalculator<Fingerprint> {

    private long[] queryFingerprintInLongs;

    public LongFingerprintSimilarityCalculator(long[] queryFingerprintInLongs) {
        this.queryFingerprintInLongs = queryFingerprintInLongs;

    }

    @Override
    public float getSimilarity(Fingerprint targetFingerprint)
            throws SimilarityException {


        float similarity;
        long a, o; // working copies of the A AND B and A OR B words
        long A, O; // total bit counts of A AND B and A OR B
        long ac; // counter summing bits in a

        long oc; // counter summing bits in o

        LongSequence targetFpAsLongSequence = targetFingerprint
                .asLongSequence();

        oc = 0;
        ac = 0;

        long a1, o1;

        // The loop length follows the target; a query array shorter than the target throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < targetFpAsLongSequence.size(); i++) {
            long currentTargetFpElement = targetFpAsLongSequence.get(i);
            a1 = currentTargetFpElement  & queryFingerprintInLongs[i];
            o1 = currentTargetFpElement  | queryFingerprintInLongs[i];

            // counting all the bits which are set
            a = a1;
            o = o1;
            // Clearing the lowest set bit each pass counts the set bits, e.g. 0b1011 takes 3
            // passes.
            while (a != 0) {
                ac++;
                a &= (a - 1);
            }

            while (o != 0) {
                oc++;
                o &= (o - 1);
            }

        }

        // A AND B
        A = ac;

        // A OR B
        O = oc;
        // Two all-zero fingerprints count as identical, which also avoids dividing by zero.
        if (O == 0) {
            similarity = 1;
        }            
        else {
            // Example: 3 shared bits out of 6 set in either fingerprint gives similarity 0.5.
            similarity = ((float) A) / ((float) (O));
    	}
	
        return similarity;

    }

    @Override
    public float getDissimilarity(Fingerprint fp) throws SimilarityException {
        // Dissimilarity ranges from 0 for identical fingerprints to 1 when no bits are shared.
        return 1.0f - getSimilarity(fp);
    }

}
