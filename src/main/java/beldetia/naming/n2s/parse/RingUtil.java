package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;

/**
 * Helpers of ring and ring assembly names.
 */
public class RingUtil {

    private RingUtil() {
    }

    /**
     * The highest component index (prime count) that the locants of a list refer to: for a spiro
     * locant list like "1,1':4',1''" this is 2.
     */
    public static int getMaxParent(LocantList locants) {
        // An empty list gives 0.
        int max = 0;
        for (Locant l : locants.getLocantsList()) {
            if (l instanceof ComplexLocant) {
                ComplexLocant c = (ComplexLocant) l;
                // A spiro pair counts with the larger component index of its two sides.
                max = Math.max(max, Math.max(c.getFirstLocant().getParent(), c.getSecondLocant().getParent()));
            } else {
                max = Math.max(max, l.getParent());
            }
        }
        return max;
    }
}
